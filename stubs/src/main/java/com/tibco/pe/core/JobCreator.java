/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): a process starter, which creates the jobs of one
 * process in its job pool. Its state is 2 (flow-controlled) while its running jobs reach its flow limit
 * (0: no limit), else 1 (active).
 */
package com.tibco.pe.core;

public class JobCreator {

    private final JobPool fPool;
    private final int fFlowLimit;
    private final long fStarted = System.currentTimeMillis();
    private int fCreated;
    private int fCompleted;

    public JobCreator(JobPool pool, String processName, int flowLimit) {
        fPool = pool;
        fFlowLimit = flowLimit;
    }

    public void createJob() {
        fCreated++;
        fPool.fRunning++;
    }

    public void endJob(boolean failed) {
        fCompleted++;
        fPool.fRunning--;
        if (failed) {
            fPool.fErrors++;
        }
    }

    public int getState() {
        return fFlowLimit > 0 && getJobsRunning() >= fFlowLimit ? 2 : 1;
    }

    public int getJobsRunning() {
        return fCreated - fCompleted;
    }

    public int getCompleted() {
        return fCompleted;
    }

    public int getCreated() {
        return fCreated;
    }

    /** The jobs created per hour since the starter was made. */
    public int getJobCreationRate() {
        return (int) (fCreated * 3600000L / Math.max(1L, System.currentTimeMillis() - fStarted));
    }

    public int getFlowLimit() {
        return fFlowLimit;
    }
}
