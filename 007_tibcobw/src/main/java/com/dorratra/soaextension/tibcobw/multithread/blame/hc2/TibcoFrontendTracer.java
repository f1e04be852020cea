package com.dorratra.soaextension.tibcobw.multithread.blame.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.util.properties.AttributeListing;

/**
 * Custom FrontendTracer to set the lastFrontendCursor for Process Invocation.
 */
public class TibcoFrontendTracer extends FrontendTracer
{

  /**
   * @param agent The IAgent used by this tracer.
   * @param parameters The parameters to this tracer or Java agent.
   * @param identification Info sent to identify this tracer.
   * @param sampleTracedObject A sample traced object supplied to this tracer.
   */
  public TibcoFrontendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification identification,
      Object sampleTracedObject)
  {
    super(agent, parameters, identification, sampleTracedObject);
  }

  /**
   * Sets the lastFrontendCursor to the given tracer and then calls
   * the super's implementation.
   */
  @Override
  public void doOnStartTrace(int tracerIndex, IStackElement stackData,
      ITransactionElement newScope)
  {
    // stackData is expected to be an InvocationData; the cast throws otherwise.
    InvocationData data = (InvocationData) stackData;
    // Set before delegating, so the cursor already points at newScope while FrontendTracer handles
    // the start.
    data.setLastFrontendCursor(newScope);
    super.doOnStartTrace(tracerIndex, stackData, newScope);
  }

	
}
