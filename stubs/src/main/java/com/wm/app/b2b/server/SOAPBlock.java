/* Plain stand-in of webMethods Integration Server (not its code): a block of a SOAP message, given as XML text. */
package com.wm.app.b2b.server;

public class SOAPBlock {

    private final String fXml;

    public SOAPBlock(String xml) {
        fXml = xml;
    }

    public String toString() {
        return fXml;
    }
}
