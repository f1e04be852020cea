/* Plain stand-in of TIBCO BusinessWorks (not its code): text of a SOAP message for logs. */
package com.tibco.spin.utils;

import com.tibco.xml.soap.api.SoapMessage;

public class ContextUtils {

    public static String getSoapMessageAsString(SoapMessage message) {
        return "SOAP message headers " + message.getSoapHeaderBlocks() + " via " + message.getTransportContext();
    }
}
