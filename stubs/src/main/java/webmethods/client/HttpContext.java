/*
 * Plain stand-in of webMethods Integration Server (not its code): an outgoing HTTP request that a
 * service sends (the code names no class for it); its string is its URL and header fields.
 */
package webmethods.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpContext {

    private final String fUrl;
    private final Map<String, String> fHeaders = new LinkedHashMap<String, String>();

    public HttpContext(String url) {
        fUrl = url;
    }

    public void setRequestHeader(String name, String value) {
        fHeaders.put(name, value);
    }

    public String toString() {
        return fUrl + " " + fHeaders;
    }
}
