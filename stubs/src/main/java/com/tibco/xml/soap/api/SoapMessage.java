/* Plain stand-in of TIBCO BusinessWorks (not its code): a SOAP message with its header blocks and the transport it came or goes by. */
package com.tibco.xml.soap.api;

import java.util.ArrayList;
import java.util.List;

public class SoapMessage {

    private final List<Object> headerBlocks = new ArrayList<Object>();
    private final Object transportContext;

    public SoapMessage(Object transportContext) {
        this.transportContext = transportContext;
    }

    /** The header blocks, which the caller may change. */
    public List getSoapHeaderBlocks() {
        return headerBlocks;
    }

    public Object getTransportContext() {
        return transportContext;
    }
}
