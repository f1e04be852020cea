/* Plain stand-in of TIBCO BusinessWorks (not its code): a SOAP message, with its list of header blocks. */
package com.tibco.xml.soap.api;

import java.util.ArrayList;
import java.util.List;

public class SoapMessage {

    private final List<Object> fHeaderBlocks = new ArrayList<Object>();

    /** The message's own list: what is added to it or removed from it is in the message. */
    public List<Object> getSoapHeaderBlocks() {
        return fHeaderBlocks;
    }
}
