/*
 * Plain stand-in of webMethods Integration Server (not its code): the state of the thread's service
 * invocations; its call stack holds the services running, the last one called at the end.
 */
package com.wm.app.b2b.server;

import java.util.Vector;

public class InvokeState {

    private static final ThreadLocal<InvokeState> kCurrent = new ThreadLocal<InvokeState>() {
        protected InvokeState initialValue() {
            return new InvokeState();
        }
    };

    private final Vector<Object> fCallStack = new Vector<Object>();

    public static InvokeState getCurrentState() {
        return kCurrent.get();
    }

    public Vector<Object> getCallStack() {
        return fCallStack;
    }
}
