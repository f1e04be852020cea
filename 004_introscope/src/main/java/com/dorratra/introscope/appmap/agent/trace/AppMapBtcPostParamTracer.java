/*
 * At the end of an invocation, replaces a delayed business transaction component owner with one
 * resolved from the invocation data. Start only records whether tracing is enabled and never
 * pushes anything. At finish, if the owner on top of the name helper's stack is a delayed
 * instance, it is popped and the owner built from the data is pushed in its place, if one is
 * found. The sampling skip flag and the shutoff state both stop this work.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class AppMapBtcPostParamTracer extends ASingleInstanceTracerFactory implements IOSGiClassPlugin {

	private static final String kName = "AppMapBtcPostParamTracer";
	private static final Module kModule = new Module(kName);

	/**
	 * Written by the latest start and read at finish.
	 */
	private boolean fTracingEnabled;
	private boolean fIsShutoff = false;
	/**
	 * Fixed, so the name helper is always the one for business transaction components.
	 */
	private static final String kOwnerType = "BusinessTransactionComponent";
	private IAppMapNameHelper fNameHelper = null;
	
	public AppMapBtcPostParamTracer() {
		super();
	}
	
	public AppMapBtcPostParamTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification pi, Object sampleTracedObject) {
		super(agent, parameters, pi, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		if (!fTracingEnabled) {
			return;
		}
        IBlameStack stack = data.getStack(getComponentTracer(), true);
        // Inside a sampled-out subtree the delayed owner is left as it is.
        if (getComponentTracer().getSamplingSkipFlag(stack)) {
            return;
        } else {
        	IAppMapOwner owner = getNameHelper().peekCurrentOwnerName();
        	// replace a delayed owner by the one resolved from the invocation
        	if (owner != null && owner.isDelayedInstance()) {
        		SharedCrossProcessData cache = getSharedProcessDataCache();
        		// Popped first so the resolved owner takes the same place on the stack. If nothing
        		// is resolved, the delayed owner is removed and no owner replaces it.
        		getNameHelper().popCurrentOwnerName(cache);

                // No name is passed, so the owner can only come from the invocation data itself.
                IAppMapOwner ownerFromData = getNameHelper().getOwnerFromData(null, data, false);
                if (ownerFromData !=  null && !ownerFromData.isNullInstance()) {
                	getNameHelper().pushCurrentOwnerName(cache,ownerFromData);
                }
            
        	}
        }
	}
	
	private IAppMapNameHelper getNameHelper() {
		if (fNameHelper == null) {
			// Created on first use, using the agent given to the constructor.
			fNameHelper = AppMapNameHelperFactory.getNameHelper(getAgent(), kOwnerType);
		}
		return fNameHelper;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// No owner is looked up here; all the work happens at finish.
		fTracingEnabled = !ITracerFactory_isShutoff();

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}


	public boolean ITracerFactory_isShutoff() {
		// Shut off when AppMapService has not started or is disabled.
		return (fIsShutoff || !AppMapService.hasStarted() || !AppMapService.isAppMapEnabled());
	}


	public void ITracerFactory_addMetricNameFormatListener(
			IMetricNameFormatListener l) {
		// nothing...
	}

    protected static SharedCrossProcessData getSharedProcessDataCache() {
        return ComponentTracer.staticGetCrossProcessDataCache();
    }
    
	public Class getPluginClass() {
		return AppMapBtcPostParamTracer.class;
	}
	public String getName() {
		return AppMapBtcPostParamTracer.class.getName();
	}
}
