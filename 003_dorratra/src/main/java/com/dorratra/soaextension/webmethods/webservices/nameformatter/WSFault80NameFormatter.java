package com.dorratra.soaextension.webmethods.webservices.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.webmethods.util.WMUtils;

import java.lang.reflect.Field;

/**
 * WSFault80NameFormatter uses reflection to obtain the current invocation's WebService and Operation names and inserts
 * them into the blame component name 
 */
public class WSFault80NameFormatter extends WSFaultNameFormatter {
    /**
     * Constructor
     */
    public WSFault80NameFormatter(IAgent agent) {
        super(agent);
    }

    /**
     * Intercept name formatting to insert the web service and operation names.
     */
    @Override
    public String INameFormatter_format(String name, InvocationData data) {
        try {         
            String wsname = "";
            String operation = "";
            Object wsdObj = null;
            Object soapactionObj = null;
            
            // Get the current invoked object
            Object wsImplObject = data.getInvocationObject();
            // Read the wsd and soap action field values from the invoked object
            Field wsdObjectField = WMUtils.getWsdField(wsImplObject);
			// The descriptor and soap action are read from fields of the invoked object here, not
			// from invocation parameters as in the parent class.
			wsdObj = wsdObjectField.get(wsImplObject);
			
			Field soapActionField = WMUtils.getSoapActionField(wsImplObject);
			// A soap action that is not a String throws ClassCastException. That is caught below
			// and leaves the name unchanged.
			soapactionObj = (String)soapActionField.get(wsImplObject);
			
			// wsname and operation start empty, so any value left unresolved shows in the name as
			// UnknownService or UnknownOperation.
			name = getWsName(name, wsname, operation, wsdObj, soapactionObj);

		} catch (Exception e) {
		    WMUtils.handleError(getAgent(), WSClientNameFormatter.kLoggerKey, e);
		    WMUtils.getLogger().debug("Error in Nameformatter:"+e.getMessage()) ;
		}
        return name;
    }
}
