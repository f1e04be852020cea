/* Plain stand-in of TIBCO BusinessWorks (not its code): a SOAP client's requestor over HTTP. */
package com.tibco.bw.soap.share.reqrep;

import com.tibco.xml.soap.impl.SoapServiceConfig;

public class SoapHttpRequestor extends SoapRequestor {

    private final SoapEndpointConfiguration SoapEndpointConfig;

    public SoapHttpRequestor(SoapServiceConfig config, String url, String operation) {
        super(config, operation);
        SoapEndpointConfig = new SoapEndpointConfiguration(url);
    }
}
