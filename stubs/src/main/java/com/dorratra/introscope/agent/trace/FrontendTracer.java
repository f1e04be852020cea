/* Plain stand-in of the APM agent's API (not the agent's code): a blame point of the older kind where a transaction comes in. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

public class FrontendTracer extends BlamePointTracer {

    public FrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
}
