/*
 * Carries a correlation id across asynchronous webMethods calls, choosing what to do from the
 * probed method's name when a trace starts. For tdeCallback it reads CorID out of the request's
 * CallbackData and opens a CorrelationId from it, then returns. For queueTask, and for a
 * wm.prt.dispatch:invokeSubprocessStart call whose third argument is true, it picks the request
 * object and writes the current outgoing correlation id into it under CorID via putCorId. All
 * other tracer hooks are empty, and any exception from start is logged rather than passed to the
 * traced code.
 */
package com.dorratra.introscope.soa.wm.prt.agent.tracers.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class IntegrationServerInvokeTracer extends ASingleInstanceTracerFactoryHC {

	public IntegrationServerInvokeTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			Object objRequestIData = null;
			String probeMethodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
			WMUtils.getLogger().debug(
					"IntegrationServerInvokeTracer probes method:"
							+ probeMethodname);
			// These cases are mutually exclusive.
			 
			if (probeMethodname.equals("tdeCallback")) {
 				// Argument 0 is the request; the id sits two levels down, so CallbackData is
 				// fetched first and CorID is then read from that result.
 				objRequestIData = data.getInvocationParameterAsObject(0);
				WMUtils.getLogger().debug(
						"IntegrationServerInvokeTracer."+probeMethodname+": "
								+ objRequestIData);
				Object objCallBackData = WMUtils.invokeGetOnValuesEmulator(
						new Object[] { objRequestIData,
								"CallbackData" });
				Object objCorrelationId = WMUtils.invokeGetOnValuesEmulator(
						new Object[] { objCallBackData,
								"CorID" });

				// Without a CorID no correlation id is created, yet the method still returns, so a
				// callback never reaches the write-back below.
				if (null != objCorrelationId) {
					// the flag clearExistingCorrelationId has to be set to
					// true, as otherwise it will
					// get read from synchronous call and passed to
					// asynchronous call
					new CorrelationId(objCorrelationId.toString(), true);
					WMUtils.getLogger().debug("IntegrationServerInvokeTracer."+probeMethodname+":CorID: " + objCorrelationId);
				}
				return;
			} else if (probeMethodname.equals("queueTask")) {
				objRequestIData = data.getInvocationParameterAsObject(0);
			} else {
				
				// Argument 0 is cast to String; a ClassCastException ends in the catch below and
				// is only logged.
				String svc = (String) data.getInvocationParameterAsObject(0);
				// Argument 2 is read only when more than two arguments exist; otherwise
				// objRequestIData stays null and nothing is written.
				if (data.getInvocationParameterCount() > 2) {
					Boolean asyncProcess = (Boolean) data
							.getInvocationParameterAsObject(2);
					if (svc != null
							&& svc.equals("wm.prt.dispatch:invokeSubprocessStart")
							&& asyncProcess != null && (boolean) asyncProcess) {
						objRequestIData = data
								.getInvocationParameterAsObject(1);
					}
				}
			}

			// Null here means no branch chose a target, or the chosen argument itself was null, so
			// the write is skipped.
			if (objRequestIData != null) 
			{
				WMUtils.getLogger().debug("BEFORE IntegrationServerInvokeTracer."+probeMethodname+": "
							+ objRequestIData);
				// For queueTask the id is written into the nested CallbackData rather than the
				// task object, the same place tdeCallback later reads it from.
				if (probeMethodname.equals("queueTask")) {
					objRequestIData = WMUtils.invokeGetOnValuesEmulator(new Object[] {
							objRequestIData,
							"CallbackData" });
					WMUtils.getLogger().debug("IntegrationServerInvokeTracer.CallbackData:"+objRequestIData);
				}
				putCorId(objRequestIData);
				WMUtils.getLogger().debug("After IntegrationServerInvokeTracer."+probeMethodname+": "+ objRequestIData);
			}

		} catch (Exception e) {
			// Every Exception is caught, so a failed lookup or write never breaks the traced call;
			// only the message is logged.
			WMUtils.getLogger().error(
					"IntegrationServerInvokeTracer.ITracer_startTrace"+e.getMessage());
		}
	}

	/**
	 * Builds a fresh CorrelationId only to read the outgoing id in header form, then calls put
	 * with the (IData, String, Object) signature to store it under CorID in the given object.
	 */
	protected void putCorId(Object objRequestIData)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException,
			ReflectionLookupException, AgentNotAvailableException {

		String cacheCorrelationId = new CorrelationId()
				.getOutgoingCorrelationIdStrippedForHeader();
		WMUtils.invokePutOnValuesEmulator(new String[] { "com.wm.data.IData",
				"java.lang.String", "java.lang.Object" }, new Object[] {
				objRequestIData, "CorID", cacheCorrelationId });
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
