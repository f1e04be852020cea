/* Plain stand-in of webMethods Integration Server (not its code): the server's pool of threads. */
package com.wm.app.b2b.server;

import com.wm.util.pool.ObjectPool;

public class TMThreadPool extends ObjectPool {

    public TMThreadPool(String name, int min, int max) {
        super(name, min, max);
    }
}
