/* Plain stand-in of webMethods Integration Server (not its code): the handler of SOAP over HTTP requests; the tracers know it by name and hand it on. */
package com.wm.app.b2b.server;

public class HTTPSOAPHandler {
}
