/*
 * Tracks which AppMap owner is active for the current invocation, either an Application or a
 * BusinessTransactionComponent as chosen by the ownerType parameter. In live tracing, startTrace
 * resolves a name, records it at the tracer index, turns it into an owner and pushes it on the
 * name helper's cross-process stack with the agent's host/process/agent triplet, and finishTrace
 * uses the recorded name to pop it. In replay, replay_startTrace and replay_finishTrace push and
 * pop owners on the helper's plain stack. replay_crossProcess pushes one cross-process owner and
 * sets the transaction-cache flag that the lazy subclass checks. Any other ownerType, or a failure
 * during construction, shuts the tracer off.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.hc2.HttpServletTracer;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.appmap.agent.trace.AppMapCrossProcessHelper;
import com.dorratra.introscope.appmap.agent.trace.AppMapNameHelperFactory;
import com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * Tracer factory that tracks the AppMap owner (application or business transaction component) of the current invocation.
 *
 */
public class AppMapApplicationNameTracer extends ASingleInstanceTracerFactory implements ICacheableInvocationDataTracerFactory, IOSGiClassPlugin,IAppMapReplayerTracer, CrossCorrelationStringParameterProvider {
	private static final String kName = "hc2.AppMapApplicationNameTracer";
	private static final Module kModule = new Module(kName);

	public static final String kNewAppMapNameKey = "AppMap.NewName";
	private static final String kCharEncodingPropKey = "introscope.agent.charEncoding";

	/**
	 * This value is rewritten on every start call, and replay_finishTrace reads whatever the
	 * latest start left here.
	 */
	protected boolean fTracingEnabled;
	private boolean fIsShutoff = false;
	private String fOwnerType;
	private String fEncoding;
	private IAppMapNameHelper fNameHelper=null;
	/**
	 * This is true only when the custom name formatter is an AppMapApplicationNameFormatter. In
	 * that case name resolution calls its static method directly instead of
	 * formatParameterizedName.
	 */
	private boolean canUseStaticNameFormatter=false;

	public AppMapApplicationNameTracer() {
	}

	public AppMapApplicationNameTracer(IAgent a_agent, AttributeListing a_attributes, ProbeIdentification a_probeIdentification, Object a_classOfInstrumentedMethod) {
		super(a_agent, a_attributes, a_probeIdentification, a_classOfInstrumentedMethod);
		// owner type (e.g. Application, BusinessTransactionComponent)
		try {
			fOwnerType = getParameter("ownerType");
			// The tracer shuts off unless ownerType matches one of the two values exactly. For
			// example, "application" in lower case shuts it off.
			fIsShutoff = (fOwnerType == null) || (!"Application".equals(fOwnerType) && !"BusinessTransactionComponent".equals(fOwnerType));
			fEncoding = getAgent().IAgent_getIndexedProperties().getProperty(kCharEncodingPropKey);
			fNameHelper  = AppMapNameHelperFactory.getNameHelper(getAgent(), fOwnerType);
		}catch (Throwable t) {
			getAgent().IAgent_getModuleFeedback().warn(kModule, "Tracer failed initialization");
			getAgent().IAgent_getModuleFeedback().verbose(kModule, "Tracer failed initialization",t);
            fIsShutoff = true;
		}
		if (fIsShutoff) {
			getAgent().IAgent_getModuleFeedback().warn("Tracer " + getNameParameter() + " cannot execute because of wrong owner type parameter " + fOwnerType);
		} else {
			INameFormatter nf=getCustomNameFormatter();
			if ((nf!=null) && ((nf instanceof AppMapApplicationNameFormatter)))
				canUseStaticNameFormatter=true;			
		}
	}

	/**
	 * Relies on what start recorded for this invocation. Pops only when start
	 * recorded a component name at this index, which it does just before pushing.
	 */
	public void ITracer_finishTrace(int a_tracerIndex, InvocationData a_invocationData) {
		// This is the same check as in startTrace. When it fails, start pushed nothing, so there
		// is nothing to pop.
		if (!isCrossProcessSupportRequired()) return;		
		String name = a_invocationData.getComponentNameAt(a_tracerIndex);
		// The name is null when start returned early or resolved no name. Start does not push in
		// that case, so nothing is popped.
		if (name != null) {
			IAppMapOwner owner = getNameHelper().getOwnerFromData(name, a_invocationData, false);
			getNameHelper().popCurrentOwnerNameForCrossProcess(a_invocationData.getSharedCrossProcessData(), owner);
		}
	}
	protected boolean isCrossProcessSupportRequired() {
		// Cross-process support is needed when the service requires it or when this tracer tracks
		// business transaction components. For example, with the service flag off and ownerType
		// Application, the result is false.
		if (!AppMapService.isCrossProcessSupportRequired() && !"BusinessTransactionComponent".equals(fOwnerType)) return false;
		return true;
	}
	protected IAppMapNameHelper getNameHelper() {
		return fNameHelper;
	}
	public void ITracer_startTrace(int a_tracerIndex, InvocationData a_invocationData) {
		
		// The slot is cleared first so that finishTrace sees null after any of the early returns
		// below.
		a_invocationData.setComponentNameAt(null, a_tracerIndex);
		fTracingEnabled = !ITracerFactory_isShutoff();
		if (!fTracingEnabled) return;
		
		if(!isCrossProcessSupportRequired()) return;
		
		if(a_invocationData.isTransactionAborted()) return;

		// Servlet support is set up only when there is neither servlet support nor a front
		// boundary, so that the static formatter can read the servlet parameter map.
		if (!a_invocationData.hasServletSupport()) {
			if(!a_invocationData.hasFrontBoundary()) {
				HttpServletTracer.setServletSupport(fEncoding, getAgent(), a_invocationData);
			}
		}
		// This must run before getSharedCrossProcessData below.
		a_invocationData.ensureCrossProcessCache();
		// The name comes from the static formatter or the parameterized name, and the
		// applicationName parameter is the fallback when that gives null.
		String name = canUseStaticNameFormatter ? AppMapApplicationNameFormatter.quickGetComponentName(getAgent(), getModuleFeedback(), a_invocationData) :  (String)super.formatParameterizedName(a_invocationData);
		if (name == null) {
			name = this.getParameter("applicationName");
		}
		// finishTrace relies on this recorded name to decide whether to pop.
		a_invocationData.setComponentNameAt( name,  a_tracerIndex);
		IAppMapOwner owner = getNameHelper().getOwnerFromData(name, a_invocationData, true);
		
		SharedCrossProcessData cache = a_invocationData.getSharedCrossProcessData();
		// An owner is computed even for a null name but is pushed only for a non-null one. The
		// agent triplet is pushed in both cases.
		if (name != null) getNameHelper().pushCurrentOwnerNameForCrossProcess(cache, owner );
		pushAgentTriplet(getAgent(), cache);
	}
	
	public static void pushAgentTriplet(IAgent agent,SharedCrossProcessData cache) {
		String [] triplet = agent.IAgent_getHostProcessAgentTriplet();
		// The triplet is applied only when it has exactly three entries, read as host, process and
		// agent. Any other length leaves the cache unchanged.
		if (triplet.length == 3) {
			AppMapCrossProcessHelper.setCallingHost(cache, triplet[0]);
			AppMapCrossProcessHelper.setCallingProcess(cache, triplet[1]);
			AppMapCrossProcessHelper.setCallingAgent(cache, triplet[2]);
		}		
	}

	/**
	 * Owners are tried in order: the invocation-object name, then the configured applicationName.
	 * The result is null when neither gives a non-null owner that is not the null instance.
	 */
	protected IAppMapOwner getOwner(InvocationData a_invocationData) {

		IAppMapOwner owner = getOwnerFromInvocationObject(a_invocationData);
		if (!owner.isNullInstance()) return owner;

		owner = getOwnerFromConfiguration();
		if(owner!=null && !owner.isNullInstance()) return owner;
		
		return null;
	}


	protected IAppMapOwner getOwnerFromInvocationObject(InvocationData a_invocationData) {
		// This always uses formatParameterizedName, never the static formatter. A null name yields
		// the helper's null owner, not null.
		String nameFromData = (String) super.formatParameterizedName(a_invocationData);
		
		if (nameFromData != null) {
			return getNameHelper().getOwnerFromData(nameFromData, a_invocationData, true);
		}
        return getNameHelper().getNullOwner();
	}

	protected IAppMapOwner getOwnerFromConfiguration() {
		String applicationName = this.getParameter("applicationName");
		if (applicationName != null) {
			// The configured name is resolved without invocation data.
			return getNameHelper().getOwnerFromData(applicationName, null, true);
		}
        return getNameHelper().getNullOwner();
	}

	/**
	 * The lazy subclass uses this as its first-priority source.
	 */
	protected IAppMapOwner getOwnerFromParent() {
		return getNameHelper().peekCurrentOwnerName();
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {		
		// This is checked on each call, so a change in the service's started or enabled state
		// takes effect on the next start.
		if(fIsShutoff || !AppMapService.hasStarted() ||  !AppMapService.isAppMapEnabled()){
			return true;		
		}
		else{
			return false;
		}
	}

	public void ITracerFactory_addMetricNameFormatListener(IMetricNameFormatListener a_metricNameFormatListener) {
	}

	@Override
	public Class getPluginClass() {
		return com.dorratra.introscope.appmap.agent.trace.hc2.AppMapApplicationNameTracer.class;
	}

	@Override
	public String getName() {
		return getPluginClass().getName();
	}
	
	public void replay_crossProcess(InvocationData a_invocationData, SharedCrossProcessData cache) {		
		// This runs only when the service asks for replay at cross-process exit. It resolves the
		// name the same way startTrace does but records no component name at a tracer index.
		if (!AppMapService.isRequiresReplayedAtCrossProcessExit()) return;
		
		String name = canUseStaticNameFormatter ? AppMapApplicationNameFormatter.quickGetComponentName(getAgent(), getModuleFeedback(),a_invocationData) :  (String)super.formatParameterizedName(a_invocationData);
		if (name == null) {
			name = this.getParameter("applicationName");
		}

		IAppMapOwner owner = getNameHelper().getOwnerFromData(name, a_invocationData, true);
		getNameHelper().pushCurrentOwnerNameForCrossProcess(a_invocationData.getSharedCrossProcessData(), owner );
		// prevent recalculation of name
		VirtualStack.TransactionCache cacheTransaction = VirtualStack.getTransactionCache();
		// Setting this flag makes AppMapLazyNameTracer skip its own lazy lookup for the rest of
		// the transaction.
		cacheTransaction.fHasAlreadyCheckedAppMapLazyName= true;
	}
	
	@Override
	public boolean replay_startTrace(int a_tracerIndex, InvocationData a_invocationData, IAppMapStack a_stack) {
		
		fTracingEnabled = !ITracerFactory_isShutoff();
		if (!fTracingEnabled)return true;
		
		// The enclosing owner is read before the push. kNewAppMapNameKey is set when there is no
		// enclosing owner or it differs from the new one. For example, an enclosing X with a
		// resolved X sets no flag, and a resolved Y sets it.
		IAppMapOwner currentOwner=getNameHelper().peekCurrentOwnerName();
		IAppMapOwner owner = getOwner(a_invocationData);
		if (owner != null) {
			if((currentOwner==null) || !currentOwner.equals(owner))	a_invocationData.put(kNewAppMapNameKey, Boolean.TRUE);
			getNameHelper().pushCurrentOwnerName(null, owner);			
		}
		return true;
	}

	@Override
	public boolean replay_finishTrace(int a_tracerIndex, InvocationData a_invocationData, IAppMapStack a_stack) {
		if (!fTracingEnabled)return true;
		// The owner is resolved again here, and the pop happens only if it is non-null. This
		// matches the push in replay_startTrace when resolution gives the same result both times.
		if (getOwner(a_invocationData) != null) getNameHelper().popCurrentOwnerName(null);
		return true;
	}

	public boolean actsOnStack(IStackType a_stackType){
		// Application owners act on every stack type, and other owner types act only on the two
		// class BT stack types.
		if("Application".equals(fOwnerType))
			return true;
		if((a_stackType ==AppMapService.kStackTypeClassBT)||(a_stackType == AppMapService.kStackTypeClassMethodBT))
			return true;
		else 
			return false;
	}
	
	@Override
	public boolean replay_shutdown(int a_tracerIndex, InvocationData a_invocationData, IAppMapStack a_stack) {
		// Returns whatever the helper's reset reports.
		return getNameHelper().reset();
	}
	
	
	@Override
	public boolean isAppMapNameTracer() {	
		return true;
	}
	
	@Override
	public boolean canCacheInvocationData() {
		return true;
	}
	
	/**
	 * Tracer instances and component names are not cacheable, because startTrace writes component
	 * names per invocation at each tracer index.
	 */
	@Override
	public boolean canCacheTracerInstances() {
		return false;
	}
	
	@Override
	public boolean canCacheComponentNames() {
		return false;
	}

	@Override
	public String getParam(String key) {
		// Returns null for every key.
		return null;
	}
}
