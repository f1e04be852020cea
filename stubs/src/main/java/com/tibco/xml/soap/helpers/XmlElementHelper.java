/* Plain stand-in of TIBCO BusinessWorks (not its code): makes XML elements to put into SOAP messages. */
package com.tibco.xml.soap.helpers;

import com.tibco.xml.data.cursor.XmlCursor;
import com.tibco.xml.datamodel.XiNode;

public class XmlElementHelper {

    /** An element written through its cursor. */
    public static class XinXmlElement {

        private final XmlCursor cursor = new XmlCursor();

        public XmlCursor getXmlCursor() {
            return cursor;
        }

        public XiNode getElement() {
            return cursor.getElement();
        }

        public String toString() {
            return String.valueOf(getElement());
        }
    }

    public static XinXmlElement createXmlElement() {
        return new XinXmlElement();
    }
}
