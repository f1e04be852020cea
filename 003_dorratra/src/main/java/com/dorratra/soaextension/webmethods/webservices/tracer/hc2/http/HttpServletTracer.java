/*
 * Makes the agent's servlet tracer work with webMethods requests by giving it an
 * HTTPStateServletHelper built on the first invocation parameter. The same parameter is returned
 * as the request object, so the helper's state reads and request reads use one object.
 */
package com.dorratra.soaextension.webmethods.webservices.tracer.hc2.http;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.util.properties.AttributeListing;

public class HttpServletTracer extends com.dorratra.introscope.agent.trace.hc2.HttpServletTracer {

	public HttpServletTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected IServletRequestHelper getHttpServletRequestHelper(
			InvocationData invocationData, IAgent agent, Object object) {
		
		// A new helper per invocation, holding parameter 0 as its state; the second constructor
		// argument is null.
		return new HTTPStateServletHelper(
				invocationData.getInvocationParameterAsObject(0), null);
	}

	@Override
	protected Object getHttpRequestObject(InvocationData invocationData) {
		// Matches the object given to the helper, so header lookups and state lookups agree.
		return invocationData.getInvocationParameterAsObject(0);
	}

}
