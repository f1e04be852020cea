/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): where a job stands, as the full name of its
 * task: "<process>/<task>", and for each subprocess it called, ">" and "<subprocess>/<task>".
 */
package com.tibco.pe.core;

public class Track {

    private final String fullTaskName;

    public Track(String fullTaskName) {
        this.fullTaskName = fullTaskName;
    }

    public String getFullTaskName() {
        return fullTaskName;
    }
}
