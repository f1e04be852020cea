/* Plain stand-in of TIBCO BusinessWorks (not its code): an XML name, a namespace and a local name. */
package com.tibco.xml.data.primitive;

public class ExpandedName {

    private final String fNamespaceURI;
    private final String fLocalName;

    private ExpandedName(String namespaceURI, String localName) {
        fNamespaceURI = namespaceURI;
        fLocalName = localName;
    }

    /** A name in no namespace. */
    public static ExpandedName makeName(String localName) {
        return new ExpandedName("", localName);
    }

    public static ExpandedName makeName(String namespaceURI, String localName) {
        return new ExpandedName(namespaceURI, localName);
    }

    public boolean equals(Object other) {
        return other instanceof ExpandedName && ((ExpandedName) other).fNamespaceURI.equals(fNamespaceURI)
                && ((ExpandedName) other).fLocalName.equals(fLocalName);
    }

    public int hashCode() {
        return fNamespaceURI.hashCode() * 31 + fLocalName.hashCode();
    }

    public String toString() {
        return fNamespaceURI.isEmpty() ? fLocalName : "{" + fNamespaceURI + "}" + fLocalName;
    }
}
