package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.util.properties.AttributeListing;

/**
 * <code>DetermineIsAsyncServiceExecTracer</code> sets the appropriate flag in the
 * {@link WmCache} whether the service execution was synchronous or
 * asynchronous
 */
public class DetermineIsAsyncServiceExecTracer extends
		ASingleInstanceTracerFactory {

	public DetermineIsAsyncServiceExecTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Nothing to do on finish; the flag is set at start.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		
	}

	/**
	 * reads param index 3 and stores the result into the WmCache
	 */
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			// Parameter 3 holds the execution mode. Any value other than "sync", ignoring case and
			// surrounding spaces, marks the run asynchronous: " SYNC " gives false and "async"
			// gives true.
			Object objType = data.getInvocationParameterAsObject(3);

			// A null parameter 3 or a failure leaves the WmCache flag unchanged.
			if (objType != null) {

				String type = objType.toString();
				if (type != null) {
					/*
					 * if the type is not 'sync', that means the call is
					 * asynchronous we need to set the flag here
					 */
					if (!type.trim().equalsIgnoreCase("sync")) {
						WmCache.setAsyncServiceExec(true);
					} else {
						WmCache.setAsyncServiceExec(false);
					}

				}
			}
		} catch (Exception e) {
			getAgent().IAgent_getModuleFeedback().error(e.getMessage());
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
