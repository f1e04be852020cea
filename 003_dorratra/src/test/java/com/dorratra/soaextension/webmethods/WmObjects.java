package com.dorratra.soaextension.webmethods;

import com.wm.lang.ns.NSName;

/**
 * The server's objects that 003's pool, adapter and trigger tracers read by reflection and the code names
 * by no class: what the start and the tests hand the stand-in agent as invocation objects and arguments.
 */
public class WmObjects {

    /** A JDBC pool's configuration, the argument of its closing. */
    public static class PoolConfig {
        private final String fName;

        public PoolConfig(String name) {
            fName = name;
        }

        public String getName() {
            return fName;
        }
    }

    /** An adapter service ("folder:service") of an adapter type, run on its adapter connection. */
    public static class AdapterService {
        private final String fType;
        private final String fConnection;
        private final String fName;

        public AdapterService(String type, String connection, String name) {
            fType = type;
            fConnection = connection;
            fName = name;
        }

        public String getAdapterTypeName() {
            return fType;
        }

        public String getConnectionName() {
            return fConnection;
        }

        public String toString() {
            return fName;
        }
    }

    /** An adapter notification ("folder:notification") listening on its adapter connection. */
    public static class AdapterNotification {
        private final String fConnection;
        private final String fName;

        public AdapterNotification(String connection, String name) {
            fConnection = connection;
            fName = name;
        }

        public String getConnectionDataNode() {
            return fConnection;
        }

        public String nodeName() {
            return fName;
        }
    }

    /** A trigger ("folder:trigger"). */
    public static class Trigger {
        private final NSName fName;

        public Trigger(String name) {
            fName = NSName.create(name);
        }

        public NSName getNSName() {
            return fName;
        }
    }
}
