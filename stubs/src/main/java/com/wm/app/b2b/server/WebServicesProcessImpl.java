/*
 * Plain stand-in of webMethods Integration Server (not its code): the processing of one web-service
 * request, as the tracers read it by reflection: its descriptor (wsd), its SOAP action (soapaction, may
 * be null), its response message (responseMsg) and the HTTP state of the request (state).
 */
package com.wm.app.b2b.server;

public class WebServicesProcessImpl {

    private Object wsd;
    private String soapaction;
    private Object responseMsg;
    private Object state;

    public WebServicesProcessImpl(Object descriptor, String soapAction, Object httpState, Object response) {
        wsd = descriptor;
        soapaction = soapAction;
        state = httpState;
        responseMsg = response;
    }
}
