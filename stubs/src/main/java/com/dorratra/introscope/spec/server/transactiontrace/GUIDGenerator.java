/* Plain stand-in of the APM agent's API (not the agent's code): makes unique keys. */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.UUID;

public class GUIDGenerator {

    private static final GUIDGenerator kInstance = new GUIDGenerator();

    public static GUIDGenerator getInstance() {
        return kInstance;
    }

    public String generateKey() {
        return UUID.randomUUID().toString();
    }
}
