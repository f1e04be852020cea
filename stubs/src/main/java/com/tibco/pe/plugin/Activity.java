/* Plain stand-in of TIBCO BusinessWorks (not its code): an activity of a process, with the context it runs in. */
package com.tibco.pe.plugin;

import com.tibco.xml.datamodel.XiNode;

public class Activity {

    private final Object context;

    private XiNode configParms;

    public Activity(Object context) {
        this.context = context;
    }

    /** An activity configured in its process definition (an element whose children are its settings). */
    public Activity(Object context, XiNode configParms) {
        this.context = context;
        this.configParms = configParms;
    }

    public XiNode getConfigParms() {
        return configParms;
    }
}
