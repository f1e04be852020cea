/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): a job pool, which runs on its threads the jobs
 * that its process starters (JobCreator) create. Its state is 1 (active) until it is suspended (0).
 */
package com.tibco.pe.core;

public class JobPool {

    private final String fName;
    private final int fThreadCount;
    private int fState = 1;
    int fRunning;
    long fErrors;

    public JobPool(String name, int threadCount) {
        fName = name;
        fThreadCount = threadCount;
    }

    public void suspend() {
        fState = 0;
    }

    public String getName() {
        return fName;
    }

    public int getState() {
        return fState;
    }

    public int getRunningJobCount() {
        return fRunning;
    }

    /** The running jobs that have a thread. */
    public int getActiveJobCount() {
        return Math.min(fRunning, fThreadCount);
    }

    public int getThreadCount() {
        return fThreadCount;
    }

    /** The jobs that ended in error. */
    public long getErrorCount() {
        return fErrors;
    }
}
