/* Plain stand-in of TIBCO BusinessWorks (not its code): a task (a step) of a process definition. */
package com.tibco.pe.core;

public class Task {

    private final String name;
    private final Workflow workflow;

    public Task(String name, Workflow workflow) {
        this.name = name;
        this.workflow = workflow;
    }

    public String getName() {
        return name;
    }

    public Workflow getWorkflow() {
        return workflow;
    }
}
