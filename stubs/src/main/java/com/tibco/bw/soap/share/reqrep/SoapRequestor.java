/* Plain stand-in of TIBCO BusinessWorks (not its code): sends the request of a SOAP client's operation. */
package com.tibco.bw.soap.share.reqrep;

import com.tibco.xml.soap.impl.SoapServiceConfig;

public class SoapRequestor {

    private final SoapServiceConfig ISoapServiceConfig;
    private final String operationName;

    public SoapRequestor(SoapServiceConfig config, String operation) {
        ISoapServiceConfig = config;
        operationName = operation;
    }
}
