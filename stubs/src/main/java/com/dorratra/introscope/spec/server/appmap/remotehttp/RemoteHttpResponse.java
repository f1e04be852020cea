/* Plain stand-in of the APM agent's API (not its code): the enterprise manager's answer to an HTTP call. */
package com.dorratra.introscope.spec.server.appmap.remotehttp;

public class RemoteHttpResponse {

    private final int fCode;
    private final String fReason;
    private final byte[] fBody;

    public RemoteHttpResponse(int code, String reason, byte[] body) {
        fCode = code;
        fReason = reason;
        fBody = body;
    }

    public int getHttpCode() {
        return fCode;
    }

    public String getReasonPhrase() {
        return fReason;
    }

    public byte[] getResponseBody() {
        return fBody;
    }
}
