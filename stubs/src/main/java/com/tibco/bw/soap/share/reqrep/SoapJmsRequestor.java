/* Plain stand-in of TIBCO BusinessWorks (not its code): the requestor of a SOAP call over JMS: the service, the engine configuration and the operation. */
package com.tibco.bw.soap.share.reqrep;

import com.tibco.xml.soap.impl.SoapServiceConfig;

public class SoapJmsRequestor extends SoapRequestor {

    private final Object SoapEngineConfig;

    public SoapJmsRequestor(SoapServiceConfig serviceConfig, Object engineConfig, String operationName) {
        super(serviceConfig, operationName);
        this.SoapEngineConfig = engineConfig;
    }
}
