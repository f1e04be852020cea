/* Plain stand-in of TIBCO BusinessWorks (not its code): names of the settings of a process definition's activities. */
package com.tibco.pe.load;

import com.tibco.xml.data.primitive.ExpandedName;

public class ProcessModelSchema {

    /** The setting of a group that says its kind of loop (while, repeat, ...). */
    public static final ExpandedName GROUP_TYPE = ExpandedName.makeName("groupType");

    /** The setting of a transaction group that says its kind of transaction. */
    public static final ExpandedName TRANSACTION_TYPE = ExpandedName.makeName("transactionType");
}
