/*
 * Backend tracer for EMS calls that adds the message server name to the filter parameters. Before
 * the inherited blame-point start runs, it installs itself as the invocation's parameter callback.
 * When called back, it reads the server name stored in the invocation data under the EMSServerKey
 * key. It puts that name under "messageserver" only when it is non-empty.
 */
package com.dorratra.soaextension.tibcobw.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class EMSBackendTracer extends BackendTracer implements IInvocationDataParameterCallback, KConstants
{

    @Override
    protected void doStartBlamePointTrace(int tracerIndex, InvocationData invocationData)
    {
        // Set before delegating to the superclass, so the callback is already in place when the
        // inherited start logic runs.
        invocationData.setParameterCallback(this);

        super.doStartBlamePointTrace(tracerIndex, invocationData);
    }

    public EMSBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map filterParameters)
    {
        String messageServerName = (String)invocationData.get( "com.dorratra.soaextension.tibcobw.EMSServerKey" );

        // The message is built only when debug logging is enabled.
        if ( TibcoBWUtils.getLogger().isDebugEnabled() )
        {
            TibcoBWUtils.getLogger().info( "EMSBackendTracer addParameters: messageServerName for SOA TT Filter = " + messageServerName );
        }

        // A null or empty server name leaves filterParameters unchanged, so no "messageserver"
        // entry is added.
        if ( null != messageServerName && messageServerName.length() > 0 )
        {
            filterParameters.put( "messageserver", messageServerName );
        }
    }

    protected long getFilterEnablerBit()
    {
        return 8L;
    }
}
