/* Plain stand-in of TIBCO BusinessWorks (not its code): a cursor that writes an XML element. */
package com.tibco.xml.data.cursor;

import com.tibco.xml.data.primitive.ExpandedName;

public class XmlCursor {

    private final XinXmlElement.Element fElement;

    XmlCursor(XinXmlElement.Element element) {
        fElement = element;
    }

    /** Makes the element at the cursor the one named; the text name and the source cursor are not kept. */
    public void createElement(ExpandedName name, String qualifiedName, XmlCursor source) {
        fElement.fName = name;
        fElement.fAttributes.clear();
    }

    public void setAttributeStringValue(ExpandedName name, String value) {
        fElement.fAttributes.put(name, new XinXmlElement.Attribute(value));
    }
}
