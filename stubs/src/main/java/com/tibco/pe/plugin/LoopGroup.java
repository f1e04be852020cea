/* Plain stand-in of TIBCO BusinessWorks (not its code): a loop (its groupType setting says which). */
package com.tibco.pe.plugin;

import com.tibco.xml.datamodel.XiNode;

public class LoopGroup extends ActivityGroup {

    public LoopGroup(Object context, XiNode configParms, boolean startOfGroup) {
        super(context, configParms, startOfGroup);
    }
}
