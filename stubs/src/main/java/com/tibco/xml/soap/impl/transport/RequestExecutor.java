/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): runs a SOAP request on a thread of its own,
 * with the transport context it was made with.
 */
package com.tibco.xml.soap.impl.transport;

public class RequestExecutor {

    private final JakartaTransportContext JakartaTransportContext;

    public RequestExecutor(JakartaTransportContext context) {
        JakartaTransportContext = context;
    }
}
