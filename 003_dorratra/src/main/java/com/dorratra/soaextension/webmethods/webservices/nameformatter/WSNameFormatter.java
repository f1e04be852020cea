/*
 * Names server-side web service invocations and builds their blame keys from the descriptor in
 * invocation parameter 6 and the SOAP action in parameter 2. INameFormatter_format and getKey
 * reuse the NamespaceKey and OperationNameKey entries of the InvocationData when both are present.
 * Otherwise process resolves the names through the descriptor's binder and target namespace and
 * writes them there, so the second of the two calls on one invocation finds them ready. formatName
 * reads the names back from the data rather than taking them from its callers.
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

public class WSNameFormatter implements ICacheableBlameKeyNameFormatter {

    private IAgent fAgent;

    public WSNameFormatter(IAgent agent) {
        fAgent = agent;
    }

    protected IAgent getAgent() {
        return fAgent;
    }

    /**
     * On any exception the template comes back unchanged, because name is reassigned only by
     * formatName.
     */
    public String INameFormatter_format(String name, InvocationData data) {
        try {            
        	String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
        	String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
        	if(wsname == null || operation == null) {
                Object wsdObj = null;
                Object soapactionObj = null;
                wsdObj = data.getInvocationParameterAsObject(6);
                soapactionObj = (String)data.getInvocationParameterAsObject(2);
        	    process( wsdObj,soapactionObj, wsname, operation, data);
        	}
			name = formatName(name, data);
		} catch (Exception e) {
			WMUtils.handleError(getAgent(), WSClientNameFormatter.kLoggerKey, e);
			WMUtils.getLogger().debug("Error in Nameformatter:"+e.getMessage()) ;
		} 

        return name;
    }

    /**
     * Reads the names fresh from the invocation data and fills each placeholder present in the
     * template; null or empty names after formatting become UnknownService or UnknownOperation.
     * process stores raw names, so the resource-safe formatting happens here on each call.
     */
    protected String formatName(String name, InvocationData data) {
        String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
        String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
        if(name.indexOf("{namespace}", 0) >=0){
            wsname = WMUtils.formatToBeResourceSafe(wsname);
            if(wsname == null || wsname.equals(""))
                wsname = "UnknownService";
            name = StringUtils.replace(name, "{namespace}", wsname);
        }
        if(name.indexOf("{operationname}", 0) >=0){
            operation = WMUtils.formatToBeResourceSafe(operation);
            if(operation == null || operation.equals(""))
                operation = "UnknownOperation"; 
            name = StringUtils.replace(name, "{operationname}", operation);
        }
        return name; 
    }	
    /**
     * Assignments to wsname and operation change only the local copies; results reach callers
     * solely through the two data.put calls. When either object is null the incoming values are
     * stored as they are, possibly null, and formatName applies its null or empty fallbacks later.
     */
    protected void process(Object wsdObj, Object soapactionObj , String wsname, String operation, InvocationData data) throws Exception {
        if (wsdObj != null && soapactionObj != null) {
            java.lang.Class[] clArr = new java.lang.Class[] { java.lang.String.class };
            java.lang.Object[] obArr = new java.lang.Object[] {soapactionObj};			
            java.lang.reflect.Method binderMethod = WMUtils.getFindBinderonWSD(wsdObj,clArr);
            Object binderObj = binderMethod.invoke(wsdObj,obArr);
            java.lang.reflect.Method targetNSMethod = WMUtils.getTargetNSonWSD(wsdObj);
            wsname = (String)targetNSMethod.invoke(wsdObj);
            if(binderObj != null ) {
            	// The operation is looked up with the same SOAP action argument that selected the
            	// binder; without a binder it keeps its incoming value.
            	operation = (String)WMUtils.invokeDeclaredMethodOnObject(binderObj,"findOperationName", clArr, obArr);
            }                
        }
        WMUtils.getLogger().debug("WSNameFormatter Server::WebService Namespace:"+wsname);
        WMUtils.getLogger().debug("WSNameFormatter Server::WebService Operation:"+operation);
        data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", wsname);
        data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);
    }
    /**
     * Returns null for every call.
     */
    public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int index, InvocationData data) {
        return null;
    }
    
    public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel, String name, InvocationData data) {
    	String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
    	String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
    	// Lookup errors are logged and swallowed, so the key may be built from whatever names were
    	// read, including null.
    	if(wsname == null || operation == null) {
            Object wsdObj = null;
            Object soapactionObj = null;
            try{    
                wsdObj = data.getInvocationParameterAsObject(6);
                soapactionObj = (String)data.getInvocationParameterAsObject(2);
        	    process( wsdObj,soapactionObj, wsname, operation, data);
        	    // process stores the resolved names in the invocation data
        	    wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
        	    operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
        		data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", wsname);
        		data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);
    		} catch (Exception e) {
    			WMUtils.handleError(getAgent(), WSClientNameFormatter.kLoggerKey, e);
    			WMUtils.getLogger().debug("Error in Nameformatter:"+e.getMessage()) ;
    		} 
    	}
    	
        // Key segments are the template, the fixed strings WebServices and Server, then namespace
        // and operation; on failure the feedback channel gets the message and null is returned.
        try {
            return ABlameComponent.getArrayInstance(new Object[]{
        		name,"WebServices","Server",wsname,operation
            });
        } catch (Exception e) {
            feedbackChannel.error(e.getMessage());
        }
        return null;        
    }
}
