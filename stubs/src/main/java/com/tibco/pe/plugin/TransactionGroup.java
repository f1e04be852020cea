/* Plain stand-in of TIBCO BusinessWorks (not its code): a transaction group (its transactionType setting says which). */
package com.tibco.pe.plugin;

import com.tibco.xml.datamodel.XiNode;

public class TransactionGroup extends ActivityGroup {

    public TransactionGroup(Object context, XiNode configParms, boolean startOfGroup) {
        super(context, configParms, startOfGroup);
    }
}
