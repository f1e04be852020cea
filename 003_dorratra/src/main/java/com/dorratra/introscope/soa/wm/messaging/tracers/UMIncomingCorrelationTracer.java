/*
 * Picks up a correlation id carried by an incoming message. On entry the tracer takes the message
 * from parameter 0 and asks it for its JMS destination through reflection. Only when that
 * destination is null does it read the correlation string property and build a CorrelationId from
 * it. Diagnostics go to the agent's module feedback channel under this tracer's module.
 */
package com.dorratra.introscope.soa.wm.messaging.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/**
 * 
 * UMIncomingCorrelationTracer is used for correlation of incoming UM Message
 * This tracer is very specific to correlation 
 * 1> if the incoming message has a JMS destination -> do nothing
 * 2> if the incoming message has no JMS destination -> read the
 *    correlation property from the message.
 * 
 */
public class UMIncomingCorrelationTracer extends ASingleInstanceTracerFactoryHC {
 
  private final Module module = new Module("UMIncomingCorrelationTracer");
  /**
   * Set once in the constructor from the agent; every log call below goes through it.
   */
  private IModuleFeedbackChannel feedback = null;

  public UMIncomingCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    feedback = getAgent().IAgent_getModuleFeedback();
  }

  
  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    //nop as extract in startTrace
  }
  
  
  @Override
  public void ITracer_startTrace(int index, InvocationData data) {

    String corrProperty = null;
    Object msg = data.getInvocationParameterAsObject(0);
    Object JmsDestination = null;
    
    try {
      if (msg != null) {
        
        // Called by name through reflection, so the code never refers to the message's class.
        JmsDestination = ReflectionUtils.invokeMethodOnObject(msg, "getJMSDestination",true,this.feedback);
        
        //do extraction only if JmsDestination Information is null
        if (JmsDestination == null) {
          if(this.feedback.isDebugEnabled(this.module))
            this.feedback.debug(this.module,"JMS Destination is null , SO processing Correlation");
          // A null property value means no CorrelationId is built by this tracer; a value that is
          // not a String makes the cast throw into the catch below.
          corrProperty = (String) ReflectionUtils.invokeMethodOnObject(msg, "getStringProperty", new Class[] {String.class}, new Object[] {"CA_APM_CorID"});
          if (corrProperty != null) {
            // The new CorrelationId is not kept; the call is made for what its constructor does
            // with the incoming id.
            new CorrelationId(corrProperty);
          }
        }
      }
    }
    catch (Exception e) {
      // The message is logged at error level and the full stack trace at debug level; the
      // exception is not rethrown, so the traced call continues.
      this.feedback.error(module, "Error getting correlation information in UMIncomingCorrelationTracer: " + e.getMessage());
      this.feedback.debug(module, e.getMessage(), e);
    }    
  }

@Override
public void doOnEndTrace(int tracerIndex, IStackElement elementData,
		ITransactionElement element) {
	
	
}

@Override
public void doOnStartTrace(int tracerIndex, IStackElement elementData,
		ITransactionElement element) {
	
}


/**
 * Fixed factory answers: the reentrancy level kNone here and, below, never shut off.
 */
@Override
public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
	return ReentrancyLevel.kNone;
}


@Override
public boolean ITracerFactory_isShutoff() {
	return false;
}


@Override
protected void doOnAbortedTransactionEndTrace(int tracerIndex,
		IStackElement elementData) {
}
}
