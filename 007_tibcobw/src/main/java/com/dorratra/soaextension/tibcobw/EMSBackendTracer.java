package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BackendTracer;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * Tags EMS backend calls with the server name under "messageserver", both on the component tracer
 * at trace start and through the invocation-data parameter callback.
 */
public class EMSBackendTracer extends BackendTracer implements
		IInvocationDataParameterCallback, KConstants {

	/**
	 *
	 * Starts tracing an EMS backend. Add extra parameters to the component
	 * tracer before sending the useful information to the super class.
	 *
	 * 
	 * @param tracerIndex
	 *            - tracer index
	 * @param data
	 *            - invocation data
	 * @param component
	 *            - component of the method in backend
	 */
	protected void doStartBackendTrace(int tracerIndex, InvocationData data,
			final String component) {

		String messageServerName = (String) data.get("com.dorratra.soaextension.tibcobw.EMSServerKey");

		if (TibcoBWUtils.getLogger().isDebugEnabled()) {
			TibcoBWUtils
					.getLogger()
					.info(
							"EMSBackendTracer: messageServerName for SOA TT Filter = "
									+ messageServerName);
		}

		// Null or empty server names add no parameter.
		if (null != messageServerName && messageServerName.length() > 0) {
			getComponentTracer().addExtraParameter("messageserver",
					messageServerName);
		}

		// Registers this tracer only when no callback is set yet, so a callback already set on the
		// data is kept.
		if (!data.isParameterCallbackInitialized()) {
			data.setParameterCallback(this);
		}

		// The extra parameter is added before this call, so it is present when the backend trace
		// starts.
		super.doStartBackendTrace(tracerIndex, data, component);
	}

	/**
	 * Constructor for EMSBackend tracer
	 * 
	 * agent - IAgent instance parameters - AttributeTracing list probe - Probe id
	 * sampleTracedObject - SampleTracedObject
	 */
	public EMSBackendTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Adds extra parameters to the BackendComponent
	 * 
	 * @param data
	 *            - InvocationData object
	 * @param params
	 *            - HashMap
	 */
	@Override
	public void IInvocationDataParameterCallback_addParameters(
			InvocationData data, Map params) {
		String messageServerName = (String) data.get("com.dorratra.soaextension.tibcobw.EMSServerKey");

		if (TibcoBWUtils.getLogger().isDebugEnabled()) {
			TibcoBWUtils
					.getLogger()
					.info(
							"EMSBackendTracer addParameters: messageServerName for SOA TT Filter = "
									+ messageServerName);
		}

		// Same null/empty rule as doStartBackendTrace, so both paths report the same key and
		// value.
		if (null != messageServerName && messageServerName.length() > 0) {
			params.put("messageserver", messageServerName);
		}
	}

}
