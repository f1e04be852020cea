/* Plain stand-in of TIBCO BusinessWorks (not its code): reads children of an XML node. */
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;

public class XiChild {

    /** The text of the node's first child of that name, or null when it has none. */
    public static String getString(XiNode node, ExpandedName name) {
        for (Iterator children = node.getChildren(); children.hasNext();) {
            XiNode child = (XiNode) children.next();
            if (name.equals(child.getName())) {
                return child.getStringValue();
            }
        }
        return null;
    }
}
