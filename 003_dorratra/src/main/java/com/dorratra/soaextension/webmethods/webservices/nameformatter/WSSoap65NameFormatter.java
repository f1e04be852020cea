/*
 * Names SOAP server invocations and builds their blame keys from the first SOAP body entry of the
 * request, whose qualified name supplies the namespace and local name used as service and
 * operation. INameFormatter_format and getKey both check the NamespaceKey and OperationNameKey
 * entries of the InvocationData first, and call getWSNames only when one is missing. They then
 * store the resource-safe namespace and the raw operation back, so the other method reuses them.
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

import java.util.Iterator;
import java.util.Vector;

public class WSSoap65NameFormatter implements ICacheableBlameKeyNameFormatter {
    
    private final IAgent fAgent;
    
    public WSSoap65NameFormatter(IAgent agent) {
        fAgent = agent;
    }

    protected IAgent getAgent() {
        return fAgent;
    }
    
    /**
     * Placeholders are replaced one after the other, so an exception in the second replacement
     * returns a template with only {namespace} filled. No Unknown fallback is applied here;
     * getWSNames supplies it on a fresh lookup.
     */
    public String INameFormatter_format(String name, InvocationData data) {
        try {
            WMUtils.getLogger().debug("Entered nameformatter::WSSoap65NameFormatter");
            String wsname = (String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
            String operation = (String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");            
            if(wsname == null || operation == null) {
                String[] wsnames = getWSNames(data);
            	wsname = wsnames[0];
            	operation = wsnames[1];

                WMUtils.getLogger().debug("WSSoap65NameFormatter::WebService Namespace:" + wsname);
                WMUtils.getLogger().debug("WSSoap65NameFormatter::WebService Operation:" + operation);

                data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", WMUtils.formatToBeResourceSafe(wsname));
            	data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);
            }
            
            if (name.indexOf("{namespace}", 0) >= 0) {
            	wsname = WMUtils.formatToBeResourceSafe(wsname);            	
            	name = StringUtils.replace(name, "{namespace}", wsname);
            }
            
            if (name.indexOf("{operationname}", 0) >= 0) {
            	operation = WMUtils.formatToBeResourceSafe(operation);
            	name = StringUtils.replace(name, "{operationname}", operation);
            }
        } catch (Exception e) {
            WMUtils.handleError(getAgent(), WSClientNameFormatter.kLoggerKey, e);
            WMUtils.getLogger().debug("Error in WSSoap65NameFormatter::"+e.getMessage()) ;
        } 
        return name;
    }
    
    /**
     * Reads soapRequestData from the object in parameter 0, takes the first element of its body
     * entries vector and splits that element's QName into namespace and local name. Every
     * exception is caught and logged here, so the method returns two non-null strings, with
     * UnknownService or UnknownOperation standing in for a null or empty part.
     */
    private String[] getWSNames(InvocationData data) {
        String wsname = null;
        String operation = null;
        try {
        	Object idataObj = data.getInvocationParameterAsObject(0);
            WMUtils.getIDataClass();
        	Object[] objArr = new Object[] {idataObj,"soapRequestData"};
            Object bodyElem = null;
            Object soapReq = WMUtils.invokeGetOnValuesEmulator(objArr);
            Vector entries = (Vector)WMUtils.invokeMethodOnObject(soapReq, "getBodyEntries");
            // A null vector or an empty one leaves bodyElem null, which is logged and ends in both
            // Unknown defaults.
            if(entries!=null) {
            	Iterator bodyElems = entries.iterator();
            	if(bodyElems.hasNext()) {
            	    bodyElem = bodyElems.next();
            	}            	
            }
        
	        if(bodyElem != null) {
	            Object qname = WMUtils.invokeMethodOnObject(bodyElem,"getQName");
	            // If getNamespaceName succeeds but getLocalName throws, wsname keeps its value and
	            // only the operation falls back to UnknownOperation.
	            wsname = WMUtils.invokeMethodOnObject(qname, "getNamespaceName").toString();
	            operation = WMUtils.invokeMethodOnObject(qname, "getLocalName").toString(); 	            
	        } else {
	            WMUtils.getLogger().debug("WSSoap65NameFormatter::" + "Got Body Element as null");
	        }
        } catch (Exception e) {
            WMUtils.getLogger().error(e.getMessage());            
        } 
        
        if(wsname == null || wsname.equals(""))
            wsname = "UnknownService";
        if(operation == null || operation.equals(""))
            operation = "UnknownOperation"; 
        
        return new String[] {wsname,operation};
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
        
        if(wsname == null || operation == null) {
            String[] wsnames = getWSNames(data);
        	// Only the namespace is made resource-safe before it is stored and keyed; the
        	// operation goes in as returned.
        	wsname = WMUtils.formatToBeResourceSafe(wsnames[0]);
        	operation = wsnames[1];
        	data.put("com.dorratra.soaextension.webmethods.webservices.NamespaceKey", wsname);
        	data.put("com.dorratra.soaextension.webmethods.webservices.OperationNameKey", operation);
        }        
        // Key segments are the template, WebServices, Server, namespace and operation;
        // construction errors go to the feedback channel and yield null.
        try {
            return ABlameComponent.getArrayInstance(new Object[]{
                    name, "WebServices", "Server", wsname, operation
            });
        } catch (Exception e) {
            feedbackChannel.error(e.getMessage());
        }        
        return null;
    }
}
