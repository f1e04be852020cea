/* Plain stand-in of TIBCO BusinessWorks (not its code): the activity of a process that calls a SOAP service. */
package com.tibco.plugin.soap;

import com.tibco.bw.soap.share.reqrep.SoapRequestor;

public class SoapSendReceiveActivity {

    private final SoapRequestor requestor;

    public SoapSendReceiveActivity(SoapRequestor soapRequestor) {
        requestor = soapRequestor;
    }
}
