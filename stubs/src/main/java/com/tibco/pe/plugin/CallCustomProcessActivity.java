/* Plain stand-in of TIBCO BusinessWorks (not its code): an activity that calls a custom subprocess by name. */
package com.tibco.pe.plugin;

public class CallCustomProcessActivity extends Activity {

    private final String processName;

    public CallCustomProcessActivity(Object context, String processName) {
        super(context);
        this.processName = processName;
    }
}
