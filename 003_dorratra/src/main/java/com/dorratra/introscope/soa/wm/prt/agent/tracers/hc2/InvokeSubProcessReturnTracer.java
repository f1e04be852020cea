/*
 * Takes up the correlation id returned by a finished subprocess when a probed call starts. It
 * follows argument 0 to wm.prt.dispatch:SubprocessReturn, then _env, then CorID, and stops quietly
 * when any level is null. With an id found, it opens a CorrelationId from it, stores it in BPCache
 * under objCorId, and clears the incoming called-by node id in the cross-process data cache; other
 * hooks are empty.
 */
package com.dorratra.introscope.soa.wm.prt.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class InvokeSubProcessReturnTracer extends ASingleInstanceTracerFactoryHC {

	public InvokeSubProcessReturnTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {		
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			Object objRequestIData = data.getInvocationParameterAsObject(0);
			Object objSubprocessReturn = WMUtils
					.invokeGetOnValuesEmulator(new Object[] {
							objRequestIData,
							"wm.prt.dispatch:SubprocessReturn" });
			if (null != objSubprocessReturn) {
				Object objEnv = WMUtils.invokeGetOnValuesEmulator(new Object[] {
						objSubprocessReturn, "_env" });
				if (null != objEnv) {
					Object objCorIdFound = WMUtils
							.invokeGetOnValuesEmulator(new Object[] {
									objEnv,
									"CorID" });
					if (null != objCorIdFound) {
						String corId = objCorIdFound.toString();

						// Unlike the callback case in IntegrationServerInvokeTracer, this uses the
						// one-argument constructor, without the clear flag.
						new CorrelationId(corId);
						// Other code reading this id from BPCache must use the same key, objCorId.
						BPCache.put("objCorId", corId);
						// Done only after the returned id has been adopted, so the called-by node
						// id is reset just for calls that carried a CorID.
						this.getComponentTracer().getCrossProcessDataCache()
								.setIncomingCalledByNodeId(null);
					}
				}
			}
		} catch (Exception e) {
			// The message goes to the error log and the full exception to debug; nothing is
			// rethrown to the traced call.
			WMUtils.getLogger().error(e.getMessage());
			WMUtils.getLogger().debug(e);
		}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public void doOnEndTrace(int tracerIndex, 
			final IStackElement stackElement,
			final ITransactionElement transactionElement) {
	}

	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			final ITransactionElement transactionElement) {
	}
}
