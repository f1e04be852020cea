/*
 * Keeps a per-thread Boolean flag used to pair calls on one thread. It starts false on each
 * thread, setEnd changes it, and removeEndTh restores the initial false.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

/**
 * Per-thread flag telling whether a job removal was already seen on this thread.
 */

public class JobThreadlocal {
    private JobThreadlocal() {
    }

    private static ThreadLocal thcheckEnd = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
            return false;
        }
    };


    protected static Boolean getTh() {
        return (Boolean) thcheckEnd.get();
    }

    protected static void setTh(boolean isend) {
        thcheckEnd.set(isend);
    }

    public static boolean isEnd() {
        return getTh();
    }

    public static void setEnd(boolean isend) {
        setTh(isend);
    }

    public static void removeEndTh() {
        thcheckEnd.remove();
    }

}
