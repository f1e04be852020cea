/* Plain stand-in of TIBCO BusinessWorks (not its code): renders a SOAP message as text. */
package com.tibco.spin.utils;

import com.tibco.xml.soap.api.SoapMessage;

public class ContextUtils {

    /** The message's header blocks, as far as the stand-in keeps a message. */
    public static String getSoapMessageAsString(SoapMessage message) {
        return "<Envelope><Header>" + message.getSoapHeaderBlocks() + "</Header></Envelope>";
    }
}
