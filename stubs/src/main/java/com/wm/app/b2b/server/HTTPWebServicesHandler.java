/* Plain stand-in of webMethods Integration Server (not its code): the handler of web-service requests; the tracers know it by name only. */
package com.wm.app.b2b.server;

public class HTTPWebServicesHandler {
}
