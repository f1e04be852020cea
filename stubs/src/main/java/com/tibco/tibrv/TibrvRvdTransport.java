/* Plain stand-in of TIBCO Rendezvous (not its code): a reliable transport, which the code knows by its class name. */
package com.tibco.tibrv;

public class TibrvRvdTransport {
}
