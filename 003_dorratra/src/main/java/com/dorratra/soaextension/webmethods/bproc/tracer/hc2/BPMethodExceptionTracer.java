/*
 * Records errors from probed business-process methods as blame-point metrics. A
 * handleSubprocessDone call only stores its step id in BPCache, and no blame point is started or
 * finished for it. Every other probed method starts a blame point, and doOnStartTrace saves that
 * transaction element as the start cursor. On finish, the probe method name is saved in the
 * invocation data under "ProbeMethod" before the superclass runs; doOnEndTrace reads it to choose
 * how to report the error. Each transaction element carries only an errors repository.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Blame-point tracer whose reported metric is the error count of the probed method.
 */
public class BPMethodExceptionTracer extends BlamePointTracer {
	
	/**
	 * Probe method names used by the start and end paths to decide how each call is handled.
	 */
	private static final String kProbeMethod_handleSubprocessDone = "handleSubprocessDone";
	private static final String kProbeMethod_requestFail = "requestFail";
	private static final String kProbeMethod_handleServiceError = "handleServiceError";
	private static final String kProbeMethod_invokeWrapper = "invokeWrapper";
    
    /**
     * Agent kept so that failures in finishTrace can be passed to WMUtils.handleError.
     */
    private IAgent fAgent;

	public BPMethodExceptionTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		this.fAgent = agent;		
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) 
	{
		String strProbeMethodName = null;
		try //Failures in this tracer are caught here so they do not propagate
		{
			// The probe method name is assumed to be non-null, because equals is called on it
			// directly.
			strProbeMethodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
			// No blame point was started for handleSubprocessDone in ITracer_startTrace, so the
			// finish step is skipped as well, which keeps start and finish paired.
			if(!strProbeMethodName.equals(kProbeMethod_handleSubprocessDone)) {
				// This must happen before the superclass call, because doOnEndTrace looks up the
				// "ProbeMethod" key to pick its branch.
				data.put("ProbeMethod", strProbeMethodName);
				super.ITracer_finishTrace(tracerIndex, data);
			}
		}
		catch (Throwable t)
		{
			// Throwable is caught so that a tracer failure is logged and never reaches the
			// instrumented business-process code.
			WMUtils.handleError(this.fAgent,"ERROR_IN_BPMETHODEXCEPTIONTRACER", t);			
		}

	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Get the probe method name
		String strProbeMethodName = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
		// handleSubprocessDone only records the step id; no blame point is started for it
		if(strProbeMethodName.equals(kProbeMethod_handleSubprocessDone)) {
			// The fourth invocation parameter is cast to String; there is no catch here, so a
			// value of another type fails this start call.
			BPCache.setStepId((String) data.getInvocationParameterAsObject(3));
		} else {
			super.doStartBlamePointTrace(tracerIndex, data);
		}
	}
	
	
	/**
	 * We don't want recursion on this tracer!!!!
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		// kNone means calls nested inside an already traced call are not traced again.
		return ReentrancyLevel.kNone;
	}
	
	public boolean ITracerFactory_isShutoff()
	{
		// Always false, so this tracer is never switched off.
		return false;
	}
	
	protected WilyTransactionElement constructTransactionElement(Object key,
			String metricName, int blameStatus, boolean isStartTrace,
			ITransactionElement parent, IBlameTransactionElement previous,
			IBlameTransactionElement start, ProbeInformation probeInformation) 
	{
		//Create a Map object to hold all the metric data
		Map metrics = new HashMap(1);  //Create metric repository
		IRepository errorsSds = null;		
		// The errors metric name is derived from the blame-point metric name.
		AgentMetric[] errorMetric = createErrorsMetric(getErrorsMetricName(metricName));			
		// The errors repository is shared and striped by fNumberOfStripes.
		errorsSds = super.getSharedRepository(true, super.fNumberOfStripes);
		metrics.put(errorsSds,errorMetric);
		
		//Create the transactional element
		WilyTransactionElement result = new WilyTransactionElement(key,
				metricName, getBlameStatus(), isStartTrace, parent, previous, start,
				metrics, null, null, null, errorsSds, null, 
				probeInformation, true, true);
	
		// The errors repository is passed in the errors slot of the element, and the timer and
		// per-interval slots are left null.
		return result;
}

	public void doOnEndTrace(int tracerIndex, IStackElement elementData,
			ITransactionElement element)
	{
		String errorMessage = null;
		InvocationData data = (InvocationData)elementData;
		String strProbeMethodName = (String) data.get("ProbeMethod");
		String component = data.getComponentName();

		
		// Each branch handles one probe method; any other method name reports nothing.
		if(strProbeMethodName.equals(kProbeMethod_invokeWrapper))
        {
            WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace, invokeWrapper has been invoked");
            // invokeWrapper is reported only when the invocation actually threw, using that
            // exception's message.
            if (data.hasInvocationThrownException()) {
                Throwable error = data.getInvocationThrownException();
                errorMessage = error.getMessage();
                ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
                WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding EPI for invokeWrapper: " + component);
                ErrorFeature.decorateTransactionsWithError(data, errorMessage);
                ErrorFeature.incrementErrorMetric(data);
            }
        } else if(strProbeMethodName.equals(kProbeMethod_handleServiceError)) {
			WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace, handleServiceError has been invoked");
			// For handleServiceError, the error is taken from the first invocation parameter
			// rather than from a thrown exception.
			Throwable error = (Throwable) data.getInvocationParameterAsObject(0);
            errorMessage = error.getMessage();
            ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
			WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding EPI for handleServiceError: " + component);
            ErrorFeature.decorateTransactionsWithError(data, errorMessage);
            ErrorFeature.incrementErrorMetric(data);
		} else if (strProbeMethodName.equals(kProbeMethod_requestFail)) {
			WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace, requestFail has been invoked");
            //For requestFail no error message is available here,
            //so transactions are not decorated; only the error metric is incremented
            ErrorFeature.incrementErrorMetric(data);
			WMUtils.getLogger().debug("BPMethodExceptionTracer.ITracer_finishTrace Adding EPI for requestFail: " + component);
		} 
	}
		
	
	public void doOnStartTrace(int tracerIndex, IStackElement elementData,
			ITransactionElement element)
	{
		 InvocationData data = (InvocationData)elementData;
         // The start cursor is saved per tracer index so that later processing can find this
         // call's transaction element.
         data.setStartCursorAt(element, tracerIndex);
		
	}

}
