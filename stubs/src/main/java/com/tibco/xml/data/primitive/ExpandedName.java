/* Plain stand-in of TIBCO BusinessWorks (not its code): an XML name, namespace and local part. */
package com.tibco.xml.data.primitive;

public class ExpandedName {

    private final String namespaceURI;
    private final String localName;

    private ExpandedName(String namespaceURI, String localName) {
        this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
        this.localName = localName;
    }

    public static ExpandedName makeName(String localName) {
        return new ExpandedName("", localName);
    }

    public static ExpandedName makeName(String namespaceURI, String localName) {
        return new ExpandedName(namespaceURI, localName);
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public String getLocalName() {
        return localName;
    }

    public boolean equals(Object other) {
        return other instanceof ExpandedName && ((ExpandedName) other).namespaceURI.equals(namespaceURI)
                && ((ExpandedName) other).localName.equals(localName);
    }

    public int hashCode() {
        return namespaceURI.hashCode() * 31 + localName.hashCode();
    }

    public String toString() {
        return namespaceURI.isEmpty() ? localName : "{" + namespaceURI + "}" + localName;
    }
}
