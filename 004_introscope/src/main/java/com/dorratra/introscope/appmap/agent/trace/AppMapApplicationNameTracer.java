/*
 * Tracks which application or business transaction component owns the running code. On start it
 * resolves an owner, from the invocation's parameterized name or else from the configured
 * "applicationName", and pushes it through a name helper chosen by the "ownerType" parameter; on
 * finish it pops it again. A per-tracer state in InvocationData is 0 or 1 and records whether
 * start pushed, so finish pops only what start pushed. When no owner is current yet, start may
 * make this the sampling tracer and set the skip flag, which silences nested tracers until this
 * tracer's finish clears it.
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

public class AppMapApplicationNameTracer extends ASingleInstanceTracerFactory implements IOSGiClassPlugin {

	private static final String kName = "AppMapApplicationNameTracer";
	private static final Module kModule = new Module(kName);
    /**
     * Set to TRUE in the invocation data when the pushed owner is new: either no owner was current
     * before, or the current one is not equal to it.
     */
    public static final java.lang.String kNewAppMapNameKey = "AppMap.NewName";

	private boolean fTracingEnabled;
	/**
	 * True when "ownerType" is missing or not one of the two accepted values, such as "Foo";
	 * "Application" leaves it false.
	 */
	private boolean fIsShutoff = false;
	private String fOwnerType;
	/**
	 * Created on first use by getNameHelper for fOwnerType, so it is not needed while the
	 * constructor runs.
	 */
	private IAppMapNameHelper fNameHelper = null;
	
	public AppMapApplicationNameTracer() {
		super();
	}
	
	public AppMapApplicationNameTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification pi, Object sampleTracedObject) {
		super(agent, parameters, pi, sampleTracedObject);
	            
		fOwnerType = getParameter("ownerType");
		fIsShutoff = (fOwnerType == null) || (!"Application".equals(fOwnerType) && !"BusinessTransactionComponent".equals(fOwnerType));
		if (!fIsShutoff) {
            try {
				fIsShutoff = false;
            } catch (Throwable t) {
            	getAgent().IAgent_getModuleFeedback().warn(kModule,"Tracer failed initialization");
            	getAgent().IAgent_getModuleFeedback().verbose(kModule, "Tracer failed initialization", t);
            	fIsShutoff = true;
            }
		}
		if (fIsShutoff) {
			// One warning per tracer built with a bad owner type; the tracer then stays shut off
			// for every invocation.
			getAgent().IAgent_getModuleFeedback().warn("Tracer "+getNameParameter()+" cannot execute because of wrong owner type parameter " + fOwnerType);
		}
	}

	/**
	 * Under a sampled-out invocation, only the tracer that became the sampling tracer clears the
	 * skip flag, so the nested tracers stay skipped. Otherwise the owner is popped if this
	 * invocation's start pushed one.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        IBlameStack stack = data.getStack(getComponentTracer(), true);
        if (getComponentTracer().getSamplingSkipFlag(stack)) {
        	if (data.getSamplingTracer() == tracerIndex) {
                getComponentTracer().setSamplingSkipFlag(stack,false);
            }
        } else if (data.getAppMapTransactionalStateAt(tracerIndex) == 1) {
        	// The pop gets the same shared cross-process cache that the matching push in start
        	// received.
        	SharedCrossProcessData cache = getSharedProcessDataCache();
        	getNameHelper().popCurrentOwnerName(cache);
        }
	}
	
	private IAppMapNameHelper getNameHelper() {
		if (fNameHelper == null) {
			fNameHelper = AppMapNameHelperFactory.getNameHelper(getAgent(), fOwnerType);
		}
		return fNameHelper;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Reset to 0 before any early return, so finish does not pop when start pushed nothing.
		data.setAppMapTransactionalStateAt(0, tracerIndex);
		fTracingEnabled = !ITracerFactory_isShutoff();
		if (!fTracingEnabled) {
			return;
		}
        IBlameStack stack = data.getStack(getComponentTracer(), true);
        // Inside a sampled-out subtree nothing is pushed, and the state stays 0.
        if (getComponentTracer().getSamplingSkipFlag(stack)) {
            return;
        }
        IAppMapOwner currentOwner = getNameHelper().peekCurrentOwnerName();
        // just to get the sampling tracer which is the first one that we hit
        if (currentOwner == null) {
            // Only tried when no owner is current. Because of the &&, the counter is consulted
            // only after this tracer becomes the sampling tracer; if both hold, the skip flag is
            // set and start returns without pushing.
            if (getComponentTracer().setSamplingTracer(data, tracerIndex) && getComponentTracer().checkSamplingCounter()) {
                getComponentTracer().setSamplingSkipFlag(stack, true);
                return;
            }
        }
        
        IAppMapOwner owner = getOwner(data);
        if (owner != null) {
        	// The push below happens even when the owner equals the current one, so each state of
        	// 1 matches exactly one pop.
        	if (currentOwner == null || !currentOwner.equals(owner)) {
        		data.put(AppMapApplicationNameTracer.kNewAppMapNameKey, Boolean.TRUE);
        	}
        	getNameHelper().pushCurrentOwnerName(getSharedProcessDataCache(), owner);
        	data.setAppMapTransactionalStateAt(1, tracerIndex);
        }
	}

	/**
	 * Looks up the owner from the invocation first, then from the configured application name.
	 * @return the owner, or <code>null</code> if none was found
	 */
	protected IAppMapOwner getOwner(InvocationData data) {	
		
		// A name taken from the invocation wins over the configured name.
		IAppMapOwner owner = getOwnerFromInvocationObject(data);
		if ( !owner.isNullInstance()) 	{
			return owner;
		}
		
		owner = getOwnerFromConfiguration();
		if (owner != null && !owner.isNullInstance()) {
            return owner;
        }
		
		return null; 
	}
			
	protected IAppMapOwner getOwnerFromInvocationObject(InvocationData data ) {
		// A null formatted name means the invocation gives no name, and the helper's null owner is
		// returned instead.
		String nameFromData = super.formatParameterizedName(data);
		if (nameFromData != null) {
			return getNameHelper().getOwnerFromData(nameFromData, data, true);
		}
		return getNameHelper().getNullOwner();
	}

	protected IAppMapOwner getOwnerFromConfiguration() {
		String applicationName = getParameter("applicationName");
        if (applicationName != null) {
            return getNameHelper().getOwnerFromData(applicationName, null, true);
        }
		return getNameHelper().getNullOwner();
	}

	protected IAppMapOwner getOwnerFromParent() {
		// Returns the owner on top of the helper's stack without popping it.
		return getNameHelper().peekCurrentOwnerName();
	}


	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}


	public boolean ITracerFactory_isShutoff() {
		// Checked on every start, so a change in AppMapService state applies from the next
		// invocation on.
		return (fIsShutoff || !AppMapService.hasStarted() || !AppMapService.isAppMapEnabled());
	}


	public void ITracerFactory_addMetricNameFormatListener(
			IMetricNameFormatListener l) {
		// nothing...
	}

    protected static SharedCrossProcessData getSharedProcessDataCache() {
        // The cache comes from a static on ComponentTracer, so every tracer here shares the same
        // one.
        return ComponentTracer.staticGetCrossProcessDataCache();
    }
    
	public Class getPluginClass() {
		return AppMapApplicationNameTracer.class;
	}

	public String getName() {
		return AppMapApplicationNameTracer.class.getName();
	}
}
