/*
 * Sets BPCache's process-complete flag whenever the instrumented method starts, so code reading
 * that flag can tell the process has reached its end. BPStepFormatter80.format clears the flag
 * again each time it formats a step. Finishing the traced call does nothing, reentrancy is not
 * tracked, and the tracer never reports itself as shut off.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class BPFinishMarkTracer extends ASingleInstanceTracerFactory  
{
	private static final String kProbeMethod_finishProcess 			= "finishProcess";
	private IAgent fAgent;
 
    /**
     * Constructor
     * @param abstractagent IAgent
     * @param attributelisting Parameter
     * @param probeIdentification ProbeIdentification
     * @param sampleTracedObject Object
     */
	public BPFinishMarkTracer(IAgent abstractagent, AttributeListing attributelisting, ProbeIdentification probeIdentification, Object sampleTracedObject) 
	{
		super(abstractagent, attributelisting, probeIdentification, sampleTracedObject);	
		// Kept so errors can be reported under this tracer's key.
		fAgent= abstractagent;
	}
	 /**
	   * Marks the current process as complete
	   *
	   * @param tracerIndex 
	   * @param invocationData InvocationData
	   */
	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
	{
		try
		{
			// Any exception from setting the flag is reported through WMUtils rather than thrown
			// into the traced method.
			BPCache.setProcessComplete(true);
		}
		catch (Exception e)
		{
			WMUtils.handleError(fAgent, "ERROR_IN_FINISHMARKTRACER",e);
		}
	}
	 /**
		  * Empty <code>finishTrace</code> implementation
		  *
		  * @param tracerIndex int
		  * @param invocationData InvocationData
		  */
	 public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
	 {
		
	 }

	
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() 
    {
		// kNone is returned, so no reentrancy level is applied to this tracer.
		return ReentrancyLevel.kNone;
	}     

	public boolean ITracerFactory_isShutoff() 
	{
		return false;
	}

}
