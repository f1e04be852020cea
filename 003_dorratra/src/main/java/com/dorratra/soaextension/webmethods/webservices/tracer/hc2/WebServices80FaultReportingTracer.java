/*
 * Gates fault reporting on whether the traced web service object can find a binder for its SOAP
 * action. Both trace methods read the descriptor and SOAP action fields from the invocation object
 * by reflection and call the descriptor's find-binder method with the action string.
 * ITracer_startTrace starts the superclass blame point trace only when a binder is found.
 * ITracer_finishTrace repeats the lookup, records the outcome as isBinderNotNull, passes the
 * descriptor, action and SOAP message to processComponent, then runs the superclass finish.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebServices80FaultReportingTracer extends WebServicesFaultReportingTracer
{
    public WebServices80FaultReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    @Override
    public void ITracer_startTrace(int index, InvocationData data)
    {
       // Catches Throwable, so reflection failures, a non-String SOAP action or errors from the
       // binder lookup are logged and the call goes ahead untraced.
       try{
    	Object wsdObj = null;
        Object soapactionObj = null;
                	
    	Object wsImplObject = data.getInvocationObject();
    	Field wsdObjectField = WMUtils.getWsdField(wsImplObject);
    	wsdObj = wsdObjectField.get(wsImplObject);
    	
    	Field soapActionField = WMUtils.getSoapActionField(wsImplObject);
    	soapactionObj = (String)soapActionField.get(wsImplObject);
    	        	
    	// A null descriptor or SOAP action skips the binder lookup, and no blame trace is started.
    	if (wsdObj != null && soapactionObj != null)
        {
            
            // The find-binder method is resolved with a single String parameter and invoked with
            // the SOAP action.
            Class[] clArr = { String.class };
            Object[] obArr = { soapactionObj };
            Method binderMth = WMUtils.getFindBinderonWSD(wsdObj, clArr);
            Object binderObj = binderMth.invoke(wsdObj, obArr);
            
            if (binderObj != null){
            	super.doStartBlamePointTrace(index, data);
            }
        }
       }catch(Throwable t){
    	   WMUtils.handleError(this.getAgent(), "ERROR_IN_FAULT_TRACER", t);
    	   WMUtils.getLogger().debug("Error in Fault Tracer:" + t.getMessage());
       }
    } 

    @Override
    public void ITracer_finishTrace(int index, InvocationData data)
    {
        try{
        Object wsdObj = null;
        Object soapactionObj = null;
        Object soapMsg = null;
        
        // The lookup is repeated here rather than reused, because startTrace stores nothing on
        // data.
        Object wsImplObject = data.getInvocationObject();
    	Field wsdObjectField = WMUtils.getWsdField(wsImplObject);
    	wsdObj = wsdObjectField.get(wsImplObject);
    	
    	Field soapActionField = WMUtils.getSoapActionField(wsImplObject);
    	soapactionObj = (String)soapActionField.get(wsImplObject);

        if (wsdObj != null && soapactionObj != null)
        {
           
           Class[] clArr = { String.class };
           Object[] obArr = { soapactionObj };
           Method binderMth = WMUtils.getFindBinderonWSD(wsdObj, clArr);
           Object binderObj = binderMth.invoke(wsdObj, obArr);
           if (binderObj != null)
            {
        	   // The SOAP message is read only when a binder exists; otherwise soapMsg is still
        	   // null when passed to processComponent.
        	   Field soapMessagetField = WMUtils.getSoapMessageField(wsImplObject);
    	       soapMsg = soapMessagetField.get(wsImplObject);
               data.put("isBinderNotNull", Boolean.valueOf(true));
            } else
            {
                data.put("isBinderNotNull", Boolean.valueOf(false));
            }
            // processComponent and the superclass finish run whenever the descriptor and action
            // are present, even with no binder; isBinderNotNull is set before both calls.
            processComponent(index, data, wsdObj, soapactionObj, soapMsg);
            super.ITracer_finishTrace(index, data);
        }
        }catch(Throwable t){
      	   WMUtils.handleError(this.getAgent(), "ERROR_IN_FAULT_TRACER", t);
      	   WMUtils.getLogger().debug("Error in Fault Tracer:" + t.getMessage());
        }
    }
}
