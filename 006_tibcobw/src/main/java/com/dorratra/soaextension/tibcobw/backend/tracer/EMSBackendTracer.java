/*
 * Backend tracer for messaging-server calls that adds the server name to a traced invocation's
 * parameters when one is available. Starting a blame-point trace registers this object as the
 * parameter callback on the invocation data. The base tracer can then call addParameters, which
 * copies the server name stored in the invocation data into the supplied map under
 * "messageserver".
 */
package com.dorratra.soaextension.tibcobw.backend.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class EMSBackendTracer extends BackendTracer implements IInvocationDataParameterCallback
{
	public EMSBackendTracer(IAgent agent, AttributeListing parms, ProbeIdentification probeId, Object sessionTraceable)
	{
		super(agent, parms, probeId, sessionTraceable);
	}

	protected void doStartBlamePointTrace(int startValue, InvocationData idata)
	{
		// The callback is registered before the base start runs, so it is already in place when
		// the base tracer proceeds.
		idata.setParameterCallback(this);
		super.doStartBlamePointTrace(startValue, idata);
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData idata, Map params)
	{
		// The name is read from the invocation data under a key set elsewhere and may be null.
		String messageServerName = (String)idata.get("com.dorratra.soaextension.tibcobw.EMSServerKey");

		if (TibcoBWUtils.getLogger().isDebugEnabled())
		{
			TibcoBWUtils.getLogger().info("EMSBackendTracer addParameters: messageServerName for SOA TT Filter = " + messageServerName);
		}
		// Null or empty names are skipped, so the map gets no "messageserver" entry rather than an
		// empty one.
		if (messageServerName != null  && messageServerName.length() > 0)
		{
			params.put("messageserver", messageServerName);
		}
	}

	protected long getFilterEnablerBit()
	{
		// Fixed value 8, handed to the base tracer as this tracer's filter enabler bit.
		return 8L;
	}
}
