/* Plain stand-in of TIBCO BusinessWorks (not its code): finishes the reply of a SOAP service's operation. */
package com.tibco.xml.soap.impl;

import com.tibco.xml.soap.api.SoapMessage;

public class DefaultXDataSoapletFinisher {

    private final SoapServiceConfig ISoapServiceConfig;
    private final SoapMessage SoapMessage;
    private final OperationContext OperationContext;

    public DefaultXDataSoapletFinisher(SoapServiceConfig config, SoapMessage message, String operation) {
        ISoapServiceConfig = config;
        SoapMessage = message;
        OperationContext = new OperationContext(operation);
    }
}
