/* Plain stand-in of TIBCO's XML library (not its code): reads a node's child element by name. */
package com.tibco.xml.datamodel.helpers;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;

import java.util.Iterator;

public class XiChild {

    /** The text of the node's first child element of that name, or null. */
    public static String getString(XiNode node, ExpandedName name) {
        for (Iterator children = node.getChildren(); children.hasNext();) {
            XiNode child = (XiNode) children.next();
            if ("element".equals(child.getNodeKind()) && name.equals(child.getName())) {
                return child.getStringValue();
            }
        }
        return null;
    }
}
