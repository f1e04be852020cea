/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): the transport context of a SOAP request over
 * HTTP or JMS: the URI it goes to, its SOAP action, and the field map that travels with the request.
 */
package com.tibco.xml.soap.impl.transport;

import java.util.HashMap;
import java.util.Map;

public class JakartaTransportContext {

    private final String fUri;
    private final String fSoapAction;
    private final Map<String, String> fFieldMap = new HashMap<String, String>();

    public JakartaTransportContext(String uri, String soapAction) {
        fUri = uri;
        fSoapAction = soapAction;
    }

    public String getTransportUri() {
        return fUri;
    }

    public String getUrl() {
        return fUri;
    }

    public String getSoapAction() {
        return fSoapAction;
    }

    public Map<String, String> getFieldMap() {
        return fFieldMap;
    }
}
