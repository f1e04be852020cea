/*
 * Starts a correlation lookup each time the traced webMethods call begins, using HTTP headers read
 * through HTTPStateServletHelper. The first invocation parameter is passed to the helper both as
 * its state and as the request to query. CorrelationService pulls single headers or a header map
 * through an anonymous provider. Finishing a trace does nothing, and a startup exception is
 * reported to module feedback without leaving ITracer_startTrace.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.transactiontrace.CorrelationService;
import com.dorratra.introscope.agent.transactiontrace.ICorrelationParameterProvider;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 *	This class is used to retrieve the correlation parameters from the HTTP header of the webservice that is invoked. 
 */

public class HttpCorrelationTracer extends ASingleInstanceTracerFactory {

	/**
	 * Computed once per tracer instance from instance-level reentrancy and returned by
	 * ITracerFactory_getReentrancyLevel.
	 */
	private ReentrancyLevel fReEntryLeveL = calculateReentrancyLevel(ReentrancyLevel.kInstance);
	private static Module sModule = new Module("HttpCorrelationTracer");

	public HttpCorrelationTracer(IAgent agent, AttributeListing params,
			ProbeIdentification probeIdentification, Object inspectedObject) {
		super(agent, params, probeIdentification, inspectedObject);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {
			// Parameter 0 is treated as the request; it is also the object the helper queries for
			// URL, host and port.
			final Object request = data.getInvocationParameterAsObject(0);

			final IServletRequestHelper helper = new HTTPStateServletHelper(
					request, null);
			CorrelationService.getInstance().getCorrelationId(data,
					new ICorrelationParameterProvider() {
						public String getCorrelationParameter(
								String headerKey) {
							// Returns null when the header is missing or cannot be read, because
							// getHeader catches its own failures.
							String headerValue = helper.getHeader(request,
									headerKey);
							return headerValue;
						}

						public Map<String, String> getCorrelationParameterMap() {
							// The helper reports no header names, so this loop does not run and
							// the map is empty.
							Enumeration<String> headerNames = helper
									.getHeaderNames(request);
							Map<String, String> values = new HashMap<String, String>();
							while (headerNames.hasMoreElements()) {
								String header = headerNames.nextElement();
								values.put(header,
										helper.getHeader(request, header));
							}
							return values;
						}
					}, false);

		} catch (Exception ex) {
			getAgent().IAgent_getModuleFeedback().error(sModule,
					"ITracer_startTrace " + data
							+ "  ITracer_startTrace exception " + ex);
		}

	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReEntryLeveL;
	}
}
