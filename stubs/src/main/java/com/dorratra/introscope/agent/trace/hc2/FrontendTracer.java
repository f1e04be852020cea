/*
 * Plain stand-in of the APM agent's API (not the agent's code): a blame point where a transaction comes
 * into the process (a front end); its elements are front-end elements.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class FrontendTracer extends BlamePointTracer {

    public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    protected int getBlameStatus() {
        return kFrontendStatus;
    }
}
