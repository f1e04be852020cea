/* Plain stand-in of TIBCO BusinessWorks (not its code): an activity of a process, with the context it runs in. */
package com.tibco.pe.plugin;

public class Activity {

    private final Object context;

    public Activity(Object context) {
        this.context = context;
    }
}
