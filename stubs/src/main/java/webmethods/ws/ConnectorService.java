/* Plain stand-in of webMethods Integration Server (not its code): a service that calls a web service, generated from its descriptor (the code names no class for it). */
package webmethods.ws;

public class ConnectorService {

    private final String fName;
    private final String fParentWsd;

    public ConnectorService(String name, String parentWsd) {
        fName = name;
        fParentWsd = parentWsd;
    }

    /** The name of the descriptor the service was made from. */
    public String getParentWSD() {
        return fParentWsd;
    }

    public String toString() {
        return fName;
    }
}
