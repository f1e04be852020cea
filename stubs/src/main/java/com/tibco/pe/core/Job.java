/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): a job, one run of a process. It is also the
 * process context its activities run in: its variables (M), its process variables (the current
 * attributes) and where it stands (the current track).
 */
package com.tibco.pe.core;

import java.util.HashMap;
import java.util.Properties;

public class Job {

    private HashMap M;
    private final long id;
    private final Workflow workflow;
    private final String service;
    private final Properties attributes;
    private final Track track;

    public Job(long id, Workflow workflow, String service, Properties attributes, Track track) {
        this.id = id;
        this.workflow = workflow;
        this.service = service;
        this.attributes = attributes;
        this.track = track;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return workflow.getName();
    }

    /** The process name and the job's id, as the job is known in its engine. */
    public String getInvocationName() {
        return workflow.getName() + "-" + id;
    }

    /** The service (process starter) that created the job. */
    public String getService() {
        return service;
    }

    private Properties getCurrentAttributes() {
        return attributes;
    }

    private Track getCurrentTrack() {
        return track;
    }
}
