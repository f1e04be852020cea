/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): a group of activities. The engine runs the
 * group activity at the group's start (startOfGroup true) and at its end.
 */
package com.tibco.pe.plugin;

import com.tibco.xml.datamodel.XiNode;

public class ActivityGroup extends Activity {

    private final Boolean startOfGroup;

    public ActivityGroup(Object context, XiNode configParms, boolean startOfGroup) {
        super(context, configParms);
        this.startOfGroup = Boolean.valueOf(startOfGroup);
    }
}
