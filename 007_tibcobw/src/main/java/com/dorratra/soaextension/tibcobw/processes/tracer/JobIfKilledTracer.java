/*
 * Sets JobThreadlocal's end flag when the traced call starts. The next JobCourierTracer finish or
 * JobRemoveTracer start on this thread then records the job's final metrics. Finish does nothing.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.ATibcoSingleInstanceTracer;
import com.dorratra.util.properties.AttributeListing;

public class JobIfKilledTracer                   extends ATibcoSingleInstanceTracer
{
  public JobIfKilledTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data)
  {
    JobThreadlocal.setEnd(true);
  }
}
