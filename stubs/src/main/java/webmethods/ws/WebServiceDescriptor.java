/*
 * Plain stand-in of webMethods Integration Server (not its code): a web-service descriptor (the code
 * names no class for it): its target namespace and its binder, which knows the operation of each SOAP
 * action of the service.
 */
package webmethods.ws;

import java.util.HashMap;
import java.util.Map;

public class WebServiceDescriptor {

    /** The binding of the descriptor's operations to SOAP actions. */
    public static class Binder {
        private final Map<String, String> fOperations = new HashMap<String, String>();

        public String findOperationName(String soapAction) {
            return fOperations.get(soapAction);
        }
    }

    private final String fTargetNamespace;
    private final Binder fBinder = new Binder();

    /** A descriptor of the namespace whose operations are given as SOAP action, operation, ... */
    public WebServiceDescriptor(String targetNamespace, String... soapActionsAndOperations) {
        fTargetNamespace = targetNamespace;
        for (int i = 0; i + 1 < soapActionsAndOperations.length; i += 2) {
            fBinder.fOperations.put(soapActionsAndOperations[i], soapActionsAndOperations[i + 1]);
        }
    }

    public String getTargetNamespace() {
        return fTargetNamespace;
    }

    /** The binder of the SOAP action, or null when the descriptor has no such action. */
    public Binder findBinder(String soapAction) {
        return fBinder.fOperations.containsKey(soapAction) ? fBinder : null;
    }
}
