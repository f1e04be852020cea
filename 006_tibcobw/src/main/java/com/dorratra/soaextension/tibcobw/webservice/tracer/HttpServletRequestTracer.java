/*
 * At trace start, reads a correlation id from the HTTP request passed as the first invocation
 * argument and registers it by constructing a CorrelationId. It calls the request's getHeader
 * reflectively with "CorID", then "CorrID", then "CorrelationID", and the first non-null value
 * wins. Finding or missing an id is reported through the agent's module feedback, and any
 * exception is logged there as an error. The finish, start, end and aborted callbacks do nothing.
 */
package com.dorratra.soaextension.tibcobw.webservice.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 *This class is used for Correlating Transactions if the transaction data is passed over HTTP.
 */
public class HttpServletRequestTracer extends ASingleInstanceTracerFactoryHC {

	/**
	 * Looked up by name with a single String parameter on the request's runtime class.
	 */
	private static final String GET_HEADER_METHOD = "getHeader";

	public HttpServletRequestTracer(IAgent agent,
			AttributeListing attributeListing,
			ProbeIdentification probeIdentification, Object object) {
		super(agent, attributeListing, probeIdentification, object);
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData invocationData) {

			try {
				//we get the first parameter as the servlet request
				//then invoke its getHeader(java.lang.String aName)
				Object servletRequestObject = invocationData.getInvocationParameterAsObject(0);
				// getMethod finds only public methods; a null first argument throws
				// NullPointerException here, which the catch below logs.
				Method getHeaderParameter= servletRequestObject.getClass().getMethod(GET_HEADER_METHOD, String.class);
				String corId = (String)getHeaderParameter.invoke(servletRequestObject, "CorID");
				
				if(corId == null) {
					// Only tried when "CorID" returned null; an empty string counts as found and
					// stops the search.
					corId = (String)getHeaderParameter.invoke(servletRequestObject, "CorrID");
				}
				
				if(corId == null) {
					corId = (String)getHeaderParameter.invoke(servletRequestObject, "CorrelationID");
				}
				
				if(corId!=null) {
					new CorrelationId(corId,true);
				}
				
				if (corId != null) {
					getAgent().IAgent_getModuleFeedback().debug("HTTP Correlation - found correlationId + " + corId);
					new CorrelationId(corId, true);
				} else {
					getAgent().IAgent_getModuleFeedback().warn("No correlation ID found in HTTP request");
					// Returning early means nothing is registered for this request.
					return;
				}
			} catch (Exception e) {
				getAgent().IAgent_getModuleFeedback().error(e);
			}
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData) {
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	/**
	 * Instance-level reentrancy is reported to the tracing framework.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kInstance;
	}

	/**
	 * The factory never reports itself as shut off.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex,
			IStackElement stackElement) {
		
	}

}
