/*
 * Traces a request only when its service descriptor finds a binder for the SOAP action. startTrace
 * takes the descriptor from invocation parameter 6 and the SOAP action from parameter 2, then
 * calls findBinder on the descriptor through reflection. It writes the result under
 * "BinderNotNull", and finishTrace reads that flag back to decide whether the superclass finish
 * runs. Namespace and operation name values found in the invocation data become tracer parameters.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.trace.hc2.WebServiceBlamePointTracer;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class WSBlamePointTracer extends WebServiceBlamePointTracer {

	/**
	 * Holds the same text as the error key passed to WMUtils.handleError in the methods below.
	 */
	public static final String ERROR_IN_WM_TRACER = "ERROR_IN_WM_TRACER";
	public WSBlamePointTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		WMUtils.getLogger().debug("WSBlamePointTracer::startTrace()");
		try {
			// Arguments 6 and 2 of the traced call hold the descriptor and the SOAP action. A
			// non-String at position 2 throws ClassCastException, which the outer catch reports.
			Object wsdObj=data.getInvocationParameterAsObject(6);
			String soapactionObj=(String)data.getInvocationParameterAsObject(2);
			Object binderObj=null;
	
			// A null descriptor writes no flag, and finishTrace treats a missing flag the same as
			// false.
			if(data != null && wsdObj !=null)
			{
				// Only trace requests for which the service descriptor finds a binder
				try {
					Class[] clArr={String.class};
		    		Object[] obArr={soapactionObj};
					// Invoked reflectively with String as the sole parameter type. A failure is
					// reported and leaves binderObj null.
					binderObj=WMUtils.invokeMethodOnObject(wsdObj, "findBinder", clArr, obArr);
				} catch (Exception e) {
					WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
				}
	    		if(binderObj!=null)
	    		{
	    			// A true flag pairs this superclass start with the superclass finish in
	    			// finishTrace.
	    			data.put("BinderNotNull", true);
	    			super.ITracer_startTrace(tracerIndex, data);
	    		}
	    		else
	    		{
	    			data.put("BinderNotNull", false);
	    		}
		}
			
		} catch (Exception e) {
			// Failures are reported and swallowed, so no exception reaches the traced call from
			// here.
			WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
WMUtils.getLogger().debug(e.getMessage());
		}
		
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		WMUtils.getLogger().debug("WSBlamePointTracer::finishTrace()");
		try {
			// A missing flag is treated as false, and the superclass finish does not run.
			boolean binderNotNull=Boolean.TRUE.equals(data.get("BinderNotNull"));
			if(binderNotNull)
				super.ITracer_finishTrace(tracerIndex, data);
		} catch (Exception e) {
			WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
WMUtils.getLogger().debug(e.getMessage());
		}
	}
	
	/**
	 * Adds non-empty namespace and operation name entries to the parameter map. A null or "" value
	 * adds nothing.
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
	 * Metric names use the fault feature's faults naming for the component.
	 */
	protected String getFormattedMetricName(String componentName) {
		
		return FaultFeature.getFaultsMetricName(componentName);
	}

}
