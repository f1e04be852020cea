/*
 * Starts a frontend trace for an incoming message only when the message carries the
 * destination-name property that UMOutgoingCorrelationTracer writes and has no JMS destination.
 * Otherwise neither the start nor the finish reaches the base tracer. ITracer_startTrace records
 * its decision in the invocation data under um.correlation.processing.enabled, and
 * ITracer_finishTrace checks that flag, so the base start and finish run as a pair.
 */
package com.dorratra.introscope.soa.wm.messaging.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.FrontendTracer;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class UMJmsListenerTracer extends FrontendTracer {
  private IModuleFeedbackChannel feedback = null;
  private final Module module = new Module("UMJmsListenerTracer");

  private static final String UM_CORRELATION_PROCESSING_ENABLED =  "um.correlation.processing.enabled";
  
  public UMJmsListenerTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    this.feedback = getAgent().IAgent_getModuleFeedback();
  }

  @Override
  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    Object msg = data.getInvocationParameterAsObject(0);
    Object jmsDestination = null;
    String umDestinationName = null;
    try {
      if (msg != null) {
        
        // A message without the destination-name property yields null and is skipped, so only
        // messages stamped by the outgoing tracer go further.
        umDestinationName = getUMDestinationName(data);
        // if not UM message, apparently the above "get" returns null (when JMS message)
        if (umDestinationName != null) {
          jmsDestination = ReflectionUtils.invokeMethodOnObject(msg, "getJMSDestination", true, this.feedback);
          
          if (jmsDestination == null) {
            if (this.feedback.isDebugEnabled(this.module))
              this.feedback.debug(this.module, "JMS Destination is null , So processing Correlation");
            super.ITracer_startTrace(tracerIndex, data);
            // The flag is set only after the base start returns, so if that start throws, the
            // finish below is skipped too.
            data.put(UM_CORRELATION_PROCESSING_ENABLED , true);
          }
        }
      }
    }
    catch (Exception e) {
      this.feedback.error(this.module, "Error getting correlation information in UMIncomingCorrelationTracer: " + e.getMessage());
      this.feedback.debug(this.module, e.getMessage(), e);
    }

  }

  private String getUMDestinationName(InvocationData data) throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
	  String destName = null;

	  Object msg = data.getInvocationParameterAsObject(0);
	  // Parameter 0 is read again rather than passed in; the property value is cast to String, so
	  // a non-String value throws to the caller's catch.
	  destName = (String) ReflectionUtils.invokeMethodOnObject(msg, "getStringProperty", new Class[] {String.class}, new Object[] {"CA_APM_UM_DESTINATION_NAME"});
	  return destName;
  }
  
  @Override
  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    // Without the flag set in ITracer_startTrace the base finish is not called, matching a base
    // start that never ran.
    if(data.get(UM_CORRELATION_PROCESSING_ENABLED) != null && data.get(UM_CORRELATION_PROCESSING_ENABLED) == Boolean.TRUE){
      super.ITracer_finishTrace(tracerIndex, data);
    }
  }
}
