/*
 * Plain stand-in of webMethods Integration Server (not its code): the state of one HTTP request as the
 * handlers get it (the code names no class for it): its URL relative to the server ("invoke/folder/svc"),
 * the server's host and port, and its header fields (names matched without case).
 */
package webmethods.http;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.Map;
import java.util.TreeMap;

public class HttpState {

    /** The request's header fields. */
    public static class Header {
        private final Map<String, String> fFields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        public String getFieldValue(String name) {
            return fFields.get(name);
        }
    }

    private final String fUrl;
    private final String fHost;
    private final int fPort;
    private final Header fHeader = new Header();

    /** A request to the URL at host:port with the header fields given as name, value, name, value... */
    public HttpState(String url, String host, int port, String... fields) {
        fUrl = url;
        fHost = host;
        fPort = port;
        for (int i = 0; i + 1 < fields.length; i += 2) {
            fHeader.fFields.put(fields[i], fields[i + 1]);
        }
    }

    public String getReqUrl() {
        return fUrl;
    }

    public String getLocalHost() {
        return fHost;
    }

    public int getLocalPort() {
        return fPort;
    }

    public Header getRequestHeader() {
        return fHeader;
    }

    public Header getReqHdr() {
        return fHeader;
    }

    /** The header fields as a document, one key a field. */
    public IData getRequestHeaderAsValues() {
        IData values = IDataFactory.create();
        for (Map.Entry<String, String> field : fHeader.fFields.entrySet()) {
            ValuesEmulator.put(values, field.getKey(), field.getValue());
        }
        return values;
    }
}
