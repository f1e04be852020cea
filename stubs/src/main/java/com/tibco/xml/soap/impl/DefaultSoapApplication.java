/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): the SOAP service side of a process, which
 * hands a request to its header soaplet (the service) and its body soaplet (the operation).
 */
package com.tibco.xml.soap.impl;

public class DefaultSoapApplication {

    private final XDataAdapterSoaplet headerSoaplet;
    private final XDataAdapterSoaplet bodySoaplet;

    public DefaultSoapApplication(SoapServiceConfig config, String operation) {
        headerSoaplet = new XDataAdapterSoaplet(config, null);
        bodySoaplet = new XDataAdapterSoaplet(config, operation);
    }
}
