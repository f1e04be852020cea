/* Plain stand-in of TIBCO BusinessWorks (not its code): makes XML elements for SOAP messages. */
package com.tibco.xml.soap.helpers;

import com.tibco.xml.data.cursor.XinXmlElement;

public class XmlElementHelper {

    /** A new, empty element, to be written through its cursor. */
    public static XinXmlElement createXmlElement() {
        return new XinXmlElement();
    }
}
