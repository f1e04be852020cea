/* Plain stand-in of webMethods Integration Server (not its code): a named pool of objects between a minimum and a maximum size. */
package com.wm.util.pool;

public class ObjectPool {

    private final String fName;
    private final int fMin;
    private final int fMax;
    private int fUsed;

    public ObjectPool(String name, int min, int max) {
        fName = name;
        fMin = min;
        fMax = max;
    }

    /** Takes an object; fails when all of them are in use. */
    public synchronized void checkOut() {
        if (fUsed == fMax) {
            throw new IllegalStateException("Pool " + fName + " is exhausted");
        }
        fUsed++;
    }

    public synchronized void checkIn() {
        fUsed--;
    }

    public synchronized int used() {
        return fUsed;
    }

    public int getMaxSize() {
        return fMax;
    }

    public int getMinSize() {
        return fMin;
    }

    public String getPoolName() {
        return fName;
    }
}
