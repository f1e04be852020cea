/*
 * Reports a webMethods access denial as an error. Nothing happens when the call begins. When it
 * ends, a false Boolean return value is treated as a denied access. In that case the blame-point
 * trace is opened and closed around the error work, which sends an error snapshot to the server,
 * marks the transactions with the message and bumps the error metric. Transaction elements built
 * here carry only an errors metric in a shared repository.
 */
package com.dorratra.soaextension.webmethods.services.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class WMErrorReportingTracer extends BlamePointTracer 
{
	public WMErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}
	/**
	 * Left empty because the trace is opened in finishTrace, and only when the call returned
	 * false.
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) 
	{

	}
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{	
		try
		{
			// A return value that is not a Boolean throws ClassCastException, which the Throwable
			// handler below reports. A null return skips all error work.
			Boolean objReturn = (Boolean) data.getInvocationReturnValueAsObject();
			if (objReturn != null)
			{
				boolean returnVal = objReturn.booleanValue();
				if(!returnVal)
				{
					// The trace is opened first and finished last, so the snapshot, decoration and
					// metric calls all run between its start and its finish for this invocation.
					super.doStartBlamePointTrace(tracerIndex, data);														
					String errorMessage = "An AccessException Occured in WebMethods::Access Denied";
					ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, super.getAgent());
					ErrorFeature.decorateTransactionsWithError(data, errorMessage);
					ErrorFeature.incrementErrorMetric(data);
					super.ITracer_finishTrace(tracerIndex, data);
				}
			}
		}
		
		catch(Throwable e) 
		{
			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", e);
			WMUtils.getLogger().error("Error in WMErrorReportingTracer:"+e.getMessage());
			e.printStackTrace();
		}
	}

	
	
	public void doOnEndTrace(int i, IStackElement data, ITransactionElement element) { }
	/**
	 * Records where this element starts in the invocation's cursor, keyed by tracer index. The
	 * cast assumes the stack element is an InvocationData.
	 */
	public void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element) { ((InvocationData) data).setStartCursorAt(element, tracerIndex); }
	
	 public WilyTransactionElement constructTransactionElement(Object an_id, String name, int fNoOfArgumentsToKeep, boolean trackParentsTraceOption, ITransactionElement aParent, IBlameTransactionElement aNext, IBlameTransactionElement firstChild, ProbeInformation probeInformation)
	  {
	    Map sds = new HashMap(1);
	    IRepository stats = null;
	    AgentMetric[] errorMetrics = createErrorsMetric(getErrorsMetricName(name));
	    stats = super.getSharedRepositoryNoSharedStructure(true);
	    sds.put(stats, errorMetrics);
	    // The fourth argument is fixed to true, whatever trackParentsTraceOption holds. The map
	    // ties the one shared repository to the error metrics named after this element.
	    return new WilyTransactionElement(an_id, name, fNoOfArgumentsToKeep, true, aParent, aNext, firstChild, sds, null, null, null, stats, null, probeInformation, false, false);
	  }
}
