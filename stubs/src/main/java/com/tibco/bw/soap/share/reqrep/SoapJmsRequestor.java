/* Plain stand-in of TIBCO BusinessWorks (not its code): a SOAP client's requestor over JMS. */
package com.tibco.bw.soap.share.reqrep;

import com.tibco.xml.soap.impl.SoapServiceConfig;

public class SoapJmsRequestor extends SoapRequestor {

    public SoapJmsRequestor(SoapServiceConfig config, SoapEngineConfig engineConfig, String operation) {
        super(config, engineConfig, operation);
    }
}
