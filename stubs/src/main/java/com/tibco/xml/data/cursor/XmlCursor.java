/* Plain stand-in of TIBCO BusinessWorks (not its code): writes an XML element: creates it, then sets its attributes. */
package com.tibco.xml.data.cursor;

import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;

public class XmlCursor {

    private XiNode.Node element;

    /** Creates the element (as a child of the parent cursor's element when there is one). */
    public void createElement(ExpandedName name, String prefix, XmlCursor parent) {
        element = new XiNode.Node("element", name, null);
        if (parent != null && parent.element != null) {
            parent.element.appendChild(element);
        }
    }

    public void setAttributeStringValue(ExpandedName name, String value) {
        element.setAttribute(name, value);
    }

    /** The element written, or null before createElement. */
    public XiNode getElement() {
        return element;
    }
}
