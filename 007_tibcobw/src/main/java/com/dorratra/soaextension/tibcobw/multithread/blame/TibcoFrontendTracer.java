package com.dorratra.soaextension.tibcobw.multithread.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.FrontendTracer;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Adds no behaviour: all tracing is inherited from FrontendTracer, so it differs from its parent
 * only by class name.
 */
public class TibcoFrontendTracer extends FrontendTracer {

    /**
     * @param agent The IAgent used by this tracer.
     * @param parameters The parameters to this tracer or Java agent.
     * @param identification Info sent to identify this tracer.
     * @param sampleTracedObject A sample traced object supplied to this tracer.
     */
    public TibcoFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification identification, Object sampleTracedObject) {
        super(agent, parameters, identification, sampleTracedObject);
    }

	
}
