/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): an activity that calls a subprocess, named
 * statically, or at run time by an expression on the process variables (procNameXPath and its runner).
 */
package com.tibco.pe.plugin;

public class CallProcessActivity extends Activity {

    private final String processName;
    private final String procNameXPath;
    private final XPathRunner runner;

    public CallProcessActivity(Object context, String processName, String procNameXPath) {
        super(context);
        this.processName = processName;
        this.procNameXPath = procNameXPath;
        this.runner = procNameXPath == null ? null : new XPathRunner(procNameXPath);
    }
}
