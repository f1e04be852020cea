/*
 * Plain stand-in of webMethods Integration Server (not its code): a named pool of JDBC connections that
 * starts at its minimum size and opens one more connection when none is free, up to its maximum.
 */
package com.wm.app.jdbc;

public class JDBCConnectionPool {

    private final String fName;
    private final int fMin;
    private final int fMax;
    private int fSize;
    private int fUsed;

    public JDBCConnectionPool(String name, int min, int max) {
        fName = name;
        fMin = min;
        fMax = max;
        fSize = min;
    }

    /** Takes a connection; fails when all are taken and the pool is at its maximum. */
    public synchronized void checkOut() {
        if (fUsed == fSize) {
            if (fSize == fMax) {
                throw new IllegalStateException("No free connection in pool " + fName);
            }
            fSize++;
        }
        fUsed++;
    }

    public synchronized int avail() {
        return fSize - fUsed;
    }

    public synchronized int size() {
        return fSize;
    }

    public String getPoolName() {
        return fName;
    }

    public int getMaxConnections() {
        return fMax;
    }

    public int getMinConnections() {
        return fMin;
    }
}
