/* Plain stand-in of TIBCO BusinessWorks (not its code): a soaplet of a SOAP service, for one of its operations. */
package com.tibco.xml.soap.impl;

public class XDataAdapterSoaplet {

    private final SoapServiceConfig ISoapServiceConfig;
    private final String operationName;

    public XDataAdapterSoaplet(SoapServiceConfig config, String operation) {
        ISoapServiceConfig = config;
        operationName = operation;
    }
}
