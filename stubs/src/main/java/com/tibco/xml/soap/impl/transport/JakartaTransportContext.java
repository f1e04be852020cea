/* Plain stand-in of TIBCO BusinessWorks (not its code): the HTTP transport of a SOAP call, with the fields that go with it. */
package com.tibco.xml.soap.impl.transport;

import java.util.HashMap;
import java.util.Map;

public class JakartaTransportContext {

    private final Map<Object, Object> fieldMap = new HashMap<Object, Object>();
    private final String transportUri;
    private final String soapAction;

    public JakartaTransportContext(String transportUri, String soapAction) {
        this.transportUri = transportUri;
        this.soapAction = soapAction;
    }

    public Map getFieldMap() {
        return fieldMap;
    }

    public String getTransportUri() {
        return transportUri;
    }

    public String getUrl() {
        return transportUri;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public String toString() {
        return transportUri;
    }
}
