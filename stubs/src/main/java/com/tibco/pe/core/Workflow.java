/* Plain stand-in of TIBCO BusinessWorks (not its code): a process definition, known by its name. */
package com.tibco.pe.core;

public class Workflow {

    private final String name;

    public Workflow(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
