/* Plain stand-in of TIBCO BusinessWorks (not its code): the requestor of a SOAP call over JMS: the service, the engine configuration and the operation. */
package com.tibco.bw.soap.share.reqrep;

public class SoapJmsRequestor {

    private final Object ISoapServiceConfig;
    private final Object SoapEngineConfig;
    private final String operationName;

    public SoapJmsRequestor(Object serviceConfig, Object engineConfig, String operationName) {
        this.ISoapServiceConfig = serviceConfig;
        this.SoapEngineConfig = engineConfig;
        this.operationName = operationName;
    }
}
