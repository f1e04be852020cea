/* Plain stand-in of webMethods Integration Server (not its code): a SOAP name (local name, prefix and namespace URI). */
package com.wm.app.b2b.server.saaj;

public class Name implements javax.xml.soap.Name {

    private final String fLocalName;
    private final String fPrefix;
    private final String fUri;

    private Name(String localName, String prefix, String uri) {
        fLocalName = localName;
        fPrefix = prefix;
        fUri = uri;
    }

    public static Name create(String localName, String prefix, String uri) {
        return new Name(localName, prefix, uri);
    }

    /** A name in no namespace. */
    public static Name create(String localName) {
        return new Name(localName, "", "");
    }

    public String getLocalName() {
        return fLocalName;
    }

    public String getQualifiedName() {
        return fPrefix == null || fPrefix.isEmpty() ? fLocalName : fPrefix + ":" + fLocalName;
    }

    public String getPrefix() {
        return fPrefix;
    }

    public String getURI() {
        return fUri;
    }
}
