/* Plain stand-in of TIBCO BusinessWorks (not its code): a plain group. */
package com.tibco.pe.plugin;

import com.tibco.xml.datamodel.XiNode;

public class ProcessGroup extends ActivityGroup {

    public ProcessGroup(Object context, XiNode configParms, boolean startOfGroup) {
        super(context, configParms, startOfGroup);
    }
}
