/*
 * Builds names and blame keys for outbound web service client calls from the namespace and
 * operation of the service being invoked. INameFormatter_format and getKey both look first for the
 * two names in the InvocationData, under the NamespaceKey and OperationNameKey entries. If either
 * is missing, they read wsdOperationName and wsdName from invocation parameter 0 and resolve the
 * target namespace through getWsName, which stores both names back. So whichever method runs first
 * fills the entries for the other. formatName then fills the {namespace} and {operationname}
 * placeholders, and getKey packs the names into a blame component.
 */
package com.dorratra.soaextension.webmethods.webservices.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class WSClientNameFormatter implements ICacheableBlameKeyNameFormatter {
    
    /**
     * Error key passed to WMUtils.handleError; the other web service formatters reuse it.
     */
    public static final String kLoggerKey = "ERROR_IN_NAMEFORMATTER";
    private IAgent fAgent;
    
    public WSClientNameFormatter(IAgent agent) {
        fAgent = agent;
    }

    protected IAgent getAgent() {
        return fAgent;
    }

    /**
     * name is reassigned only by the final formatName call, so any exception during lookup hands
     * the caller back the unchanged template.
     */
    public String INameFormatter_format(String name, InvocationData data) {
        try {
            String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
            String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");            
            if(wsname == null || operation == null) {
                Object idataObj = data.getInvocationParameterAsObject(0);
                Object[] objArr = new Object[] {idataObj,"wsdOperationName"};
                // The same argument array serves both lookups; only the key in slot 1 changes
                // between the calls.
                operation = WMUtils.invokeGetStringOnValuesEmulator(objArr);

                objArr[1] = "wsdName";
                String wsdName = WMUtils.invokeGetStringOnValuesEmulator(objArr);
    
                wsname = getWsName(data, operation, wsdName);
            }
            name = formatName(wsname, operation, name);
        } catch (Exception e) {
            WMUtils.handleError(getAgent(), kLoggerKey, e);
            WMUtils.getLogger().debug("Error in Nameformatter:"+e.getMessage());
        } 
        return name;
    }

    /**
     * Turns the WSD name into a namespace object, fetches its web service descriptor and reads the
     * descriptor's target namespace by reflection; with no descriptor the namespace stays empty.
     * It also stores the resource-safe namespace and the raw operation in the invocation data,
     * which is what lets later calls skip this lookup.
     */
    protected String getWsName(InvocationData data, String operation, String wsdName) throws Exception {
        String wsname = "";        
        
        Object[] objArrCreate = new Object[] {wsdName};
        Object nsObj = WMUtils.invokeCreateOnName(objArrCreate);

        Object[] nsObjArr = new Object[] {nsObj};
        Object wsdObj = WMUtils.invokeGetWSDescOnNamespace(nsObjArr);
        if(wsdObj != null) {
        	java.lang.reflect.Method targetNS = WMUtils.getTargetNSonWSD(wsdObj);
            wsname = (String)targetNS.invoke(wsdObj);        
        }
        
        WMUtils.getLogger().debug("WSClientNameFormatter Client::WebService Namespace:"+wsname);
        WMUtils.getLogger().debug("WSClientNameFormatter Client::WebService Operation:"+operation);                
        
        data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", WMUtils.formatToBeResourceSafe(wsname));
        data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);
        
        return wsname;
    }
    
    /**
     * Helper method to get the formatted web service name
     * @return - formatted name
     */
    protected String formatName(String wsname, String operation, String name) {
        // Each placeholder is handled only when present, so a template holding just
        // {operationname} never formats wsname; null or empty values after formatting become
        // UnknownService or UnknownOperation.
        if(name.indexOf("{namespace}", 0) >=0) {
            wsname = WMUtils.formatToBeResourceSafe(wsname);
            if(wsname == null || wsname.equals(""))
                wsname = "UnknownService";
            name = StringUtils.replace(name, "{namespace}", wsname);
        }
        if(name.indexOf("{operationname}", 0) >=0) {
            operation = WMUtils.formatToBeResourceSafe(operation);
            if(operation == null || operation.equals(""))
                operation = "UnknownOperation"; 
            name = StringUtils.replace(name, "{operationname}", operation);
        }
        return name; 
    }
    
    /**
     * Implementation of ICacheableBlameKeyNameFormatter.getObjectKey
     */
    public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int index, InvocationData data) {
        return null;
    }
    
    /**
     * Implementation of ICacheableBlameKeyNameFormatter.getKey
     */
    public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String name, InvocationData data) {
        String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
        String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
        
        // Resolution failures are logged and swallowed, so the blame component below may be built
        // with null or partly resolved names.
        if(wsname == null || operation == null) {
            try {
                Object idataObj = data.getInvocationParameterAsObject(0);
                Object[] objArr = new Object[] {idataObj,"wsdOperationName"};
                operation = WMUtils.invokeGetStringOnValuesEmulator(objArr);

                objArr[1] = "wsdName";
                String wsdName = WMUtils.invokeGetStringOnValuesEmulator(objArr);
    
                // getWsName already stored a formatted namespace; it is formatted again here and
                // both entries are rewritten with exactly the values this method puts in the key.
                wsname = WMUtils.formatToBeResourceSafe(getWsName(data, operation, wsdName));
                
                data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", wsname);
                data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);
            } catch (Exception e) {
                WMUtils.handleError(getAgent(), kLoggerKey, e);
                WMUtils.getLogger().debug("Error in Nameformatter:"+e.getMessage());
            }    
        }

        try {
            // Key segments in order are the template name, the fixed strings WebServices and
            // Client, then namespace and operation; if construction fails the message goes to the
            // feedback channel and null is returned.
            return ABlameComponent.getArrayInstance(new Object[]{
                    name, "WebServices", "Client", wsname, operation
            });
        } catch (Exception e) {
            feedbackChannel.error(e.getMessage());
        }        
        return null;
    }
}
