/* Plain stand-in of TIBCO BusinessWorks (not its code): a SOAP message and the transport context it came or goes on. */
package com.tibco.xml.soap.api;

import com.tibco.xml.soap.impl.transport.JakartaTransportContext;

public class SoapMessage {

    private final JakartaTransportContext fTransportContext;

    public SoapMessage(JakartaTransportContext transportContext) {
        fTransportContext = transportContext;
    }

    public JakartaTransportContext getTransportContext() {
        return fTransportContext;
    }
}
