/* Plain stand-in of TIBCO EMS (not its code): a connection to an EMS server, which prints its URL. */
package com.tibco.tibjms;

public class TibjmsConnection {

    private final String fUrl;

    public TibjmsConnection(String url) {
        fUrl = url;
    }

    public String toString() {
        return "TibjmsConnection[URL=" + fUrl + "]";
    }
}
