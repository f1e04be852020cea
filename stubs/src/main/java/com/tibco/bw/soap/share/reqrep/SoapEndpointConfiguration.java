/* Plain stand-in of TIBCO BusinessWorks (not its code): the endpoint (URL) a SOAP client calls over HTTP. */
package com.tibco.bw.soap.share.reqrep;

public class SoapEndpointConfiguration {

    private final String kString;

    public SoapEndpointConfiguration(String url) {
        kString = url;
    }
}
