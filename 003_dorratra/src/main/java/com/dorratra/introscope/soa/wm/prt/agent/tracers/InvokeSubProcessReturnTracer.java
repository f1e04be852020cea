/*
 * Looks for a correlation id returned by a subprocess at wm.prt.dispatch:SubprocessReturn, then
 * _env, then CorID in the first argument's IData. It descends one level at a time and stops at the
 * first missing level. When an id is found, it makes that id current, stores it in BPCache under
 * "objCorId", and clears the incoming called-by node id on the cross-process cache. finishTrace
 * does nothing.
 */
package com.dorratra.introscope.soa.wm.prt.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**
 * Class extracts correlation id on Return of a subprocess invocation.
 */
public class InvokeSubProcessReturnTracer extends ASingleInstanceTracerFactory {

	public InvokeSubProcessReturnTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_startTrace(int tarcerIndex, InvocationData data) {
		try {	
			Object objRequestIData = data.getInvocationParameterAsObject(0);
			// Each step checks for null before the next lookup, so a missing level ends the search
			// quietly.
			Object objSubprocessReturn = WMUtils.invokeGetOnValuesEmulator(new Object[] {objRequestIData, "wm.prt.dispatch:SubprocessReturn"});
			if (objSubprocessReturn != null) {		
				//Get _env
				Object objEnv = WMUtils.invokeGetOnValuesEmulator(new Object[] {objSubprocessReturn, "_env"});
				if (objEnv != null) {
					//Extract cor id
					Object objCorIdFound = WMUtils.invokeGetOnValuesEmulator(new Object[] {objEnv, "CorID"});
					if (objCorIdFound != null) {
						String corId = objCorIdFound.toString();
						// This uses the one-argument constructor, unlike the start tracers, which
						// pass true.
						new CorrelationId(corId);
						// The id is kept in BPCache for code that reads the "objCorId" key.
						BPCache.put("objCorId", corId);
						//Get Component Tracer
						this.getComponentTracer().getCrossProcessDataCache().setIncomingCalledByNodeId(null);
					}
				}
			}

		} catch (Exception e) {
			// The message is logged at error level and the full exception at debug level. The
			// exception is not rethrown.
			WMUtils.getLogger().error(e.getMessage());
			WMUtils.getLogger().debug(e);
		}
		
	}

	public void ITracer_finishTrace(int tarcerIndex, InvocationData data) {
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
		
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
