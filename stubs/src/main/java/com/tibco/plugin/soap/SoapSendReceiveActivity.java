/* Plain stand-in of TIBCO BusinessWorks (not its code): the activity of a process that calls a SOAP service. */
package com.tibco.plugin.soap;

public class SoapSendReceiveActivity {

    private final Object requestor;

    public SoapSendReceiveActivity(Object soapRequestor) {
        requestor = soapRequestor;
    }
}
