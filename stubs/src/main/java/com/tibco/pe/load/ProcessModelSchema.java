/* Plain stand-in of TIBCO BusinessWorks (not its code): names of the configuration of process activities. */
package com.tibco.pe.load;

import com.tibco.xml.data.primitive.ExpandedName;

public class ProcessModelSchema {

    /** The kind of a group (loop, choice, ...) in its configuration. */
    public static final ExpandedName GROUP_TYPE = ExpandedName.makeName("groupType");

    /** The kind of transaction of a transaction group in its configuration. */
    public static final ExpandedName TRANSACTION_TYPE = ExpandedName.makeName("transactionType");
}
