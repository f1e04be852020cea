/*
 * Variant of the owner tracer that defers computing the owner name. At start it does not resolve
 * and push; it hands the name helper a callback that formats the name, records it at the tracer
 * index and pushes the agent triplet when the helper calls it. A per-transaction flag in
 * VirtualStack's transaction cache limits registration to once per transaction, and the parent's
 * replay_crossProcess also sets that flag. In replay, owners are ranked as enclosing owner, then
 * invocation object, then configuration.
 */
package com.dorratra.introscope.appmap.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.appmap.agent.trace.ICallbackOnLazyPushOwnerName;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.properties.AttributeListing;

public class AppMapLazyNameTracer extends AppMapApplicationNameTracer implements IOSGiClassPlugin {
	public AppMapLazyNameTracer() {
	}

	public AppMapLazyNameTracer(IAgent a_agent, AttributeListing a_attributes, ProbeIdentification a_probeIdentification, Object a_classOfInstrumentedMethod) {
		super(a_agent, a_attributes, a_probeIdentification, a_classOfInstrumentedMethod);
	}
	
	@Override
	public void ITracer_startTrace(final int tracerIndex, final InvocationData data) {
		// The slot is cleared first so that finishTrace pops nothing after an early return, or
		// when the callback never runs.
		data.setComponentNameAt(null, tracerIndex);
		fTracingEnabled = !ITracerFactory_isShutoff();
		if (!fTracingEnabled) return;
		if(!isCrossProcessSupportRequired()) return;
		if(data.isTransactionAborted()) return;
	
		// check if called before by our client tracers
		VirtualStack.TransactionCache cache = VirtualStack.getTransactionCache();
		// Only the first start in a transaction registers a callback. Later starts leave their
		// slot null, so their finishTrace calls pop nothing.
		if(!cache.fHasAlreadyCheckedAppMapLazyName) {

			data.ensureCrossProcessCache();
			getNameHelper().lazyPushCurrentOwnerNameForCrossProcess(data.getSharedCrossProcessData(), new ICallbackOnLazyPushOwnerName() {
				@Override
				public String getOwnerName() {
					String name = formatParameterizedName(data);		
					// The component name is recorded only if the helper invokes the callback.
					// finishTrace depends on this to decide whether to pop.
					data.setComponentNameAt(name,  tracerIndex);
					pushAgentTriplet(getAgent(), data.getSharedCrossProcessData());
					return name;
				}
			});
			// The flag is set right after registration, whether or not the callback has run yet.
			cache.fHasAlreadyCheckedAppMapLazyName= true;
		}
	}
	@Override
	public void replay_crossProcess(final InvocationData data, SharedCrossProcessData cache) {
		// This returns when the service requires cross-process support, and proceeds only when it
		// does not.
		if (AppMapService.isCrossProcessSupportRequired()) return;
	
		// check if called before by our client tracers
		VirtualStack.TransactionCache cacheTransaction = VirtualStack.getTransactionCache();
		if(!cacheTransaction.fHasAlreadyCheckedAppMapLazyName) {
			data.ensureCrossProcessCache();
			getNameHelper().lazyPushCurrentOwnerNameForCrossProcess(data.getSharedCrossProcessData(), new ICallbackOnLazyPushOwnerName() {
				@Override
				public String getOwnerName() {
					// Unlike the start callback, this one records no component name at a tracer
					// index.
					String name = formatParameterizedName(data);		
					pushAgentTriplet(getAgent(), data.getSharedCrossProcessData());
					return name;
				}
			});
			cacheTransaction.fHasAlreadyCheckedAppMapLazyName= true;
		}
	}
	
	@Override
	public void ITracer_finishTrace(int a_tracerIndex, InvocationData a_invocationData) {
		if (!isCrossProcessSupportRequired()) return;		
		String name = a_invocationData.getComponentNameAt(a_tracerIndex);
		if (name != null) {
			// Pops by the name string, where the parent builds an owner first.
			getNameHelper().popCurrentOwnerNameForCrossProcess(a_invocationData.getSharedCrossProcessData(),name);
		}
	}
	
	@Override
	protected IAppMapOwner getOwner(InvocationData a_invocationData) {
		// Trying the enclosing owner first means nested invocations keep the owner already on the
		// stack.
		IAppMapOwner owner = getOwnerFromParent(); // top priority : that of the parent
		if(owner!=null && !owner.isNullInstance()) return owner;
		
		owner = getOwnerFromInvocationObject(a_invocationData); // second priority
		if(owner!=null && !owner.isNullInstance()) return owner;
	
		owner = getOwnerFromConfiguration(); // third priority
		if(owner!=null && !owner.isNullInstance()) return owner;
				
		return null;
	}
	
	@Override
	public Class getPluginClass() {
		return AppMapLazyNameTracer.class;
	}

	@Override
	public String getName() {
		return AppMapLazyNameTracer.class.getName();
	}

}
