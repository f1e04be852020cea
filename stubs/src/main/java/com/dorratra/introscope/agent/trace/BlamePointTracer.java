/* Plain stand-in of the APM agent's API (not its code): the classic blame point, which works as the hc2 one. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

public class BlamePointTracer extends com.dorratra.introscope.agent.trace.hc2.BlamePointTracer {

    public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
}
