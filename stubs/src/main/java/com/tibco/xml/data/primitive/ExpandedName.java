/* Plain stand-in of TIBCO's XML library (not its code): the name of an XML element or attribute. */
package com.tibco.xml.data.primitive;

public class ExpandedName {

    private final String localName;

    private ExpandedName(String localName) {
        this.localName = localName;
    }

    public static ExpandedName makeName(String localName) {
        return new ExpandedName(localName);
    }

    public String getLocalName() {
        return localName;
    }

    public boolean equals(Object other) {
        return other instanceof ExpandedName && localName.equals(((ExpandedName) other).localName);
    }

    public int hashCode() {
        return localName.hashCode();
    }

    public String toString() {
        return localName;
    }
}
