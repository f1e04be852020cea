/* Plain stand-in of webMethods Integration Server (not its code): makes an adapter connection's pooled connections. */
package com.wm.adk.connection;

public class WmManagedConnectionFactory {

    private final String fNodeName;

    /** The factory of the adapter connection with that namespace name ("folder:connection"). */
    public WmManagedConnectionFactory(String nodeName) {
        fNodeName = nodeName;
    }

    public String getNodeName() {
        return fNodeName;
    }
}
