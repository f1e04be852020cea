/* Plain stand-in of the APM agent's API (not its code): makes HTTP calls to the enterprise manager over the agent's connection. */
package com.dorratra.introscope.spec.server.appmap.remotehttp;

import java.io.IOException;
import java.util.Map;

import standin.EnterpriseManager;

public class RemoteHttpCallClient {

    private final EnterpriseManager fPostOffice;

    public RemoteHttpCallClient(EnterpriseManager postOffice) {
        fPostOffice = postOffice;
    }

    public RemoteHttpResponse doPost(String path, String body, Map<String, String> headers) throws IOException {
        if (!fPostOffice.isConnected()) {
            throw new IOException("No connection to the enterprise manager");
        }
        return fPostOffice.post(path, body);
    }
}
