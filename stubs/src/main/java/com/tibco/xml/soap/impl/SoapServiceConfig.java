/* Plain stand-in of TIBCO BusinessWorks (not its code): the configuration of a SOAP service, from its WSDL. */
package com.tibco.xml.soap.impl;

public class SoapServiceConfig {

    private final String wsdlNamespace;

    public SoapServiceConfig(String namespace) {
        wsdlNamespace = namespace;
    }

    public String getConcreteWsdlNamespace() {
        return wsdlNamespace;
    }
}
