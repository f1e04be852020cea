/*
 * When a servlet request starts, reads a correlation id from its headers by reflection on the
 * first argument. It tries CorID, then CorrID, then CorrelationID, and keeps the first non-null
 * value. A found id is passed to new CorrelationId objects that are discarded, so any effect lies
 * in that constructor. Finish and the stack hooks are empty, so nothing else is recorded.
 */
package com.dorratra.soaextension.tibcobw.webservice;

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

public class HttpServletRequestTracer extends ASingleInstanceTracerFactoryHC {
	
	private static final String GET_HEADER_METHOD = "getHeader";

	public HttpServletRequestTracer(IAgent agent,
			AttributeListing attributeListing, ProbeIdentification probeIdent,
			Object object) {
		super(agent, attributeListing, probeIdent, object);
	}

	public void ITracer_startTrace(int iTraceIdentification,
			InvocationData invocationData) {
		try {
			Object servletRequestObject = invocationData
					.getInvocationParameterAsObject(0);

			// Looked up again on every call, on the first argument's runtime class. A null
			// argument, or a class without getHeader(String), throws and is caught below.
			Method getHeaderParameter = servletRequestObject.getClass()
					.getMethod(GET_HEADER_METHOD, new Class[] { String.class });
			String corId = (String) getHeaderParameter.invoke(
					servletRequestObject, new Object[] { "CorID" });

			// Fall back to alternative correlation header names
			if (corId == null) {
				corId = (String) getHeaderParameter.invoke(
						servletRequestObject, new Object[] { "CorrID" });
			}
			
			if (corId == null) {
				corId = (String) getHeaderParameter.invoke(
						servletRequestObject, new Object[] { "CorrelationID" });
			}
			
			if (corId != null){
				new CorrelationId(corId, true);
			}

			// A request with an id is logged at debug level. Every request without one logs a
			// warning.
			if (corId != null) {
				getAgent().IAgent_getModuleFeedback().debug( "HTTP Correlation - found correlationId + " + corId);
				new CorrelationId(corId, true);
			} else {
				getAgent().IAgent_getModuleFeedback().warn( "No correlation ID found in HTTP request");
			}
		} catch (Exception e) {
			getAgent().IAgent_getModuleFeedback().error( e );
		}
	}

	public void ITracer_finishTrace(int iTraceIdentification,
			InvocationData invocationData) {

	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement) {
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement,
			ITransactionElement transactionElement) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		// kInstance reentrancy.
		return ReentrancyLevel.kInstance;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
