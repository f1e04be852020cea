/*
 * Formats names for server-side web service faults by reading the web service descriptor from
 * invocation parameter 3 and the SOAP action from parameter 6. getWsName asks the descriptor for
 * the binder matching the SOAP action and for its target namespace, then asks the binder for the
 * operation name. It substitutes both into the {namespace} and {operationname} placeholders. No
 * names are kept in the invocation data, so the reflective lookup runs on every call. getWsName is
 * protected so subclasses can supply the two objects from elsewhere.
 */
package com.dorratra.soaextension.webmethods.webservices.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;

import java.lang.reflect.InvocationTargetException;

public class WSFaultNameFormatter implements INameFormatter {
    private IAgent fAgent;
    
    public WSFaultNameFormatter(IAgent agent) {
        fAgent = agent;
    }

    protected IAgent getAgent() {
        return fAgent;
    }
    
    /**
     * Any exception, including a ClassCastException when parameter 6 is not a String, is logged
     * and the template is returned unchanged.
     */
    public String INameFormatter_format(String name, InvocationData data) {
        try {           
            String wsname = "";
            String operation = "";
            Object wsdObj = null; 
            Object soapactionObj = null;
            wsdObj = data.getInvocationParameterAsObject(3);
            soapactionObj = (String)data.getInvocationParameterAsObject(6);
			name = getWsName(name, wsname, operation, wsdObj, soapactionObj);
		} catch (Exception e) {
		    WMUtils.handleError(getAgent(), WSClientNameFormatter.kLoggerKey, e);
		    WMUtils.getLogger().debug("Error in Nameformatter:"+e.getMessage()) ;
		}
        return name;
    }

    /**
     * Helper method to resolve the web service names and insert them into the given name
     * @return the formatted name
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * @throws ClassNotFoundException
     */
    protected String getWsName(String name, String wsname, String operation, Object wsdObj, Object soapactionObj)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
        // If either object is null, both names stay as passed in (empty strings from
        // INameFormatter_format) and only the placeholder fallbacks below apply.
        if (wsdObj != null && soapactionObj != null) {
			java.lang.Class[] clArr = new java.lang.Class[] { String.class };
			java.lang.Object[] obArr = new java.lang.Object[] {soapactionObj};			
			java.lang.reflect.Method binderMth = WMUtils.getFindBinderonWSD(wsdObj,clArr);
			Object binderObj = binderMth.invoke(wsdObj,obArr);
			// The namespace is read even when no binder matches, so a known service with an
			// unrecognised SOAP action yields a namespace but an empty operation.
			java.lang.reflect.Method targetNS = WMUtils.getTargetNSonWSD(wsdObj);
			wsname = (String)targetNS.invoke(wsdObj);
			if(binderObj != null ) {			            
				operation = (String)WMUtils.invokeDeclaredMethodOnObject(binderObj,"findOperationName", clArr, obArr );  				
			} else {
			    WMUtils.getLogger().debug("Got Binder Object as null");
			}
        } else {
		    WMUtils.getLogger().debug("WSD Object or SoapAction Object is null");
		}

        WMUtils.getLogger().debug("WSFaultNameFormatter Server::WebService Namespace:"+wsname);
        WMUtils.getLogger().debug("WSFaultNameFormatter Server::WebService Operation:"+operation);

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
}
