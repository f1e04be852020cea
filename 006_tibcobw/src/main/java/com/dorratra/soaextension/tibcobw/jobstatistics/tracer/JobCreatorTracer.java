/*
 * Registers job creators as their creation finishes: when the traced call ends, the invocation
 * data goes to the shared JobWatchCollector, which stores the creator object under a
 * pool-and-process name. A debug message then goes to the agent's module feedback. Starting a
 * trace does nothing, and this factory never reports itself shut off.
 */
package com.dorratra.soaextension.tibcobw.jobstatistics.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

public class JobCreatorTracer extends ASingleInstanceTracerFactory{

  private ReentrancyLevel reentrancyLevel;
  private static final String DEBUG_STR = "Registered JobCreator";

  public JobCreatorTracer(IAgent agent,AttributeListing attributeListing,
                             ProbeIdentification probeIdentification,Object sampleObject){
    super(agent,attributeListing,probeIdentification,sampleObject);
    // The reentrancy level is derived once, from kNone, and the getter below returns the same
    // value for the life of the tracer.
    reentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
  }

  public void ITracer_finishTrace(int tracerIndex,InvocationData invocationData){
    JobWatchCollector collector =
              JobWatchCollector.getInstance();
    // Registration catches and logs its own failures, so the debug message below is written even
    // when no name could be read.
    collector.register(invocationData);
    getAgent().IAgent_getModuleFeedback().debug(DEBUG_STR);
  }

  public void ITracer_startTrace(int arg0, InvocationData arg1) {
  }

  public boolean ITracerFactory_isShutoff() {
    return false;
  }

  public ReentrancyLevel ITracerFactory_getReentrancyLevel(){
    return reentrancyLevel;
  }

}
