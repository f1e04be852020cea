/*
 * Runs the inherited blame-point start and finish only for requests where the service descriptor
 * finds a binder for the SOAP action. startTrace reads the descriptor and the SOAP action from
 * fields of the traced object through WMUtils reflection helpers. It calls findBinder reflectively
 * and records the outcome under "BinderNotNull" in the invocation data. finishTrace reads that
 * flag back, so the superclass start and finish either both run or neither does.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.trace.hc2.WebServiceBlamePointTracer;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.Map;

public class WS80BlamePointTracer extends WebServiceBlamePointTracer {

	
	public WS80BlamePointTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		WMUtils.getLogger().debug("WS80BlamePointTracer::startTrace()");
		try {
			Object wsdObj=null;
			Object soapactionObj=null;
			// The descriptor and SOAP action come from fields of the traced instance itself, not
			// from call parameters.
			Object wsImplObject=data.getInvocationObject();
			Field wsdObjectField=WMUtils.getWsdField(wsImplObject);
			wsdObj=wsdObjectField.get(wsImplObject);
			Field soapActionField=WMUtils.getSoapActionField(wsImplObject);
			soapactionObj=(String)soapActionField.get(wsImplObject);
			
			// If the field holds null, the SOAP action is taken from the object's protocol state
			// instead.
			if(soapactionObj == null)
				soapactionObj=WMUtils.getSoapActionFromProtocolState(wsImplObject);
				
			Object binderObj=null;
	
			if(data != null && wsdObj !=null)
			{
				// Only trace requests for which the service descriptor finds a binder
				try {
					// findBinder is looked up with String as its only parameter type, and the SOAP
					// action is passed as the one argument, even when it is null.
					Class[] clArr={String.class};
		    		Object[] obArr={soapactionObj};
					binderObj=WMUtils.invokeMethodOnObject(wsdObj, "findBinder", clArr, obArr);
				} catch (Exception e) {
					// A reflective failure is reported but leaves binderObj null, so the request
					// takes the untraced branch below.
					WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
				}
	    		if(binderObj!=null)
	    		{
	    			// A true flag tells finishTrace to run the superclass finish that pairs with
	    			// this superclass start.
	    			data.put("BinderNotNull", true);
	    			super.ITracer_startTrace(tracerIndex, data);
	    		}
	    		else
	    		{
	    			// An explicit false makes finishTrace skip the superclass finish.
	    			data.put("BinderNotNull", false);
	    		}
		}
			
		} catch (Exception e) {
			// Any failure, such as a field that cannot be read, is reported and not rethrown, and
			// the flag may never have been written.
			WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
WMUtils.getLogger().debug(e.getMessage());
		}
		
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		WMUtils.getLogger().debug("WSBlamePointTracer::finishTrace()");
		try {
			// A missing flag (descriptor null, or an exception before the put) counts as false, and
			// the superclass finish is skipped.
			boolean binderNotNull=Boolean.TRUE.equals(data.get("BinderNotNull"));
			if(binderNotNull)
				super.ITracer_finishTrace(tracerIndex, data);
		} catch (Exception e) {
			WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
WMUtils.getLogger().debug(e.getMessage());
		}
	}
	
	/**
	 * Copies the namespace and operation name from the invocation data into the parameter map,
	 * skipping null or empty values. For example, an operation name of "" adds no "operationname"
	 * entry.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data,Map parameters)
	{
		String nameSpace=(String)data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
		String operationName=(String)data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");
		if ((nameSpace != null) && (nameSpace.length() > 0))
			parameters.put("namespace", nameSpace);
		if ((operationName != null) && (operationName.length() > 0))
			parameters.put("operationname",operationName);
	}

	/**
	 * Metric names come from the fault feature's faults naming for the component.
	 */
	protected String getFormattedMetricName(String componentName) {
		
		return FaultFeature.getFaultsMetricName(componentName);
	}
}
