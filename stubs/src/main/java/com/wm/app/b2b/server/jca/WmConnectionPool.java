/*
 * Plain stand-in of webMethods Integration Server (not its code): an adapter's pool of connections,
 * made by its managed connection factory; it starts at its minimum size and grows by one when no
 * connection is free, up to its maximum.
 */
package com.wm.app.b2b.server.jca;

import com.wm.adk.connection.WmManagedConnectionFactory;

public class WmConnectionPool {

    private final boolean _pooleable;
    private final WmManagedConnectionFactory _mcf;
    private final int fMin;
    private final int fMax;
    private int fTotal;
    private int fUsed;

    public WmConnectionPool(WmManagedConnectionFactory mcf, boolean pooleable, int min, int max) {
        _mcf = mcf;
        _pooleable = pooleable;
        fMin = min;
        fMax = max;
        fTotal = min;
    }

    /** Takes a connection; fails when all are taken and the pool is at its maximum. */
    public synchronized void checkOut() {
        if (fUsed == fTotal) {
            if (fTotal == fMax) {
                throw new IllegalStateException("No free connection for " + _mcf.getNodeName());
            }
            fTotal++;
        }
        fUsed++;
    }

    /** Closes every connection. */
    public synchronized void close() {
        fTotal = 0;
        fUsed = 0;
    }

    public synchronized int getAvailConnections() {
        return fTotal - fUsed;
    }

    public synchronized int getTotalConnections() {
        return fTotal;
    }

    public int getMaxConnections() {
        return fMax;
    }

    public int getMinConnections() {
        return fMin;
    }
}
