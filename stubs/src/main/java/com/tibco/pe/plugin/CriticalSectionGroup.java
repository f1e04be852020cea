/* Plain stand-in of TIBCO BusinessWorks (not its code): a critical section, with its lock (shared or its own). */
package com.tibco.pe.plugin;

import com.tibco.xml.datamodel.XiNode;

public class CriticalSectionGroup extends ActivityGroup {

    private final Object criticalSectionLock;

    public CriticalSectionGroup(Object context, XiNode configParms, boolean startOfGroup, Object criticalSectionLock) {
        super(context, configParms, startOfGroup);
        this.criticalSectionLock = criticalSectionLock;
    }
}
