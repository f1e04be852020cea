/* Plain stand-in of the APM agent's API (not its code): a factory that hands out the tracer of each call. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

public abstract class ABundledTracerFactory extends ATracerFactory {

    public ABundledTracerFactory() {
    }

    public ABundledTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
}
