/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): an XML element held for a SOAP message (a
 * header block, say). It is written through its cursor; its element node answers for its attributes.
 */
package com.tibco.xml.data.cursor;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.LinkedHashMap;
import java.util.Map;

public class XinXmlElement {

    /** The element node: its name and attributes. */
    public static class Element {

        ExpandedName fName;
        final Map<ExpandedName, Attribute> fAttributes = new LinkedHashMap<ExpandedName, Attribute>();

        /** The attribute of that name, or null. */
        public Attribute getAttribute(ExpandedName name) {
            return fAttributes.get(name);
        }

        public String toString() {
            StringBuilder out = new StringBuilder("<").append(fName);
            for (Map.Entry<ExpandedName, Attribute> attribute : fAttributes.entrySet()) {
                out.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue().fValue).append('"');
            }
            return out.append("/>").toString();
        }
    }

    /** An attribute node of an element. */
    public static class Attribute {

        final String fValue;

        Attribute(String value) {
            fValue = value;
        }

        public String getStringValue() {
            return fValue;
        }
    }

    private final Element fElement = new Element();

    public XmlCursor getXmlCursor() {
        return new XmlCursor(fElement);
    }

    public Element getElement() {
        return fElement;
    }

    public String toString() {
        return fElement.toString();
    }
}
