/*
 * Plain stand-in of the APM agent's API (not the agent's code): a blame point of the older kind for a
 * call out of the process (a back end); its start runs doStartBackendTrace.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

public class BackendTracer extends BlamePointTracer {

    public BackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected void doStartBlamePointTrace(int index, InvocationData data, String component) {
        doStartBackendTrace(index, data, component);
    }

    protected void doStartBackendTrace(int index, InvocationData data, String component) {
        super.doStartBlamePointTrace(index, data, component);
    }
}
