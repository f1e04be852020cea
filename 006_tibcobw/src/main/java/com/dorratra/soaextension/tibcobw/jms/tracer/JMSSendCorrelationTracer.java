/*
 * Injects a correlation ID into outgoing JMS messages. At trace start it finds the
 * javax.jms.Message among the first two invocation arguments and sets its "CorID" string property
 * to a newly created outgoing correlation ID. It then logs the destination that QueueNameHelper
 * works out from the first argument and the invoking producer. The message's argument position is
 * cached per probe method descriptor in a map shared by all instances, so later calls index
 * straight into the arguments. The finish and frame hooks do nothing.
 */
package com.dorratra.soaextension.tibcobw.jms.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.tibcobw.util.QueueNameHelper;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JMSSendCorrelationTracer extends ASingleInstanceTracerFactoryHC {
   private static final String SET_STRING_PROPERTY = "setStringProperty";

   /**
    * The map is static and synchronized, so every tracer instance reads and writes it from any
    * thread; getMethodObject only ever stores 0 or 1.
    */
   private static Map<String, Integer> positionMap = Collections.synchronizedMap(new HashMap<String, Integer>());

   private ReentrancyLevel fReentrancyLevel;

   public JMSSendCorrelationTracer (IAgent inAgent, AttributeListing inTracerParameters, ProbeIdentification inProbeIdentification, Object inTracedObject) {
      super (inAgent, inTracerParameters, inProbeIdentification, inTracedObject);
      // Computed once here and returned unchanged by ITracerFactory_getReentrancyLevel.
      fReentrancyLevel = this.calculateReentrancyLevel(ReentrancyLevel.kNone);
   }

   public void ITracer_finishTrace (int tracerIndex, InvocationData inInvocationData) {
   }

   public void ITracer_startTrace (int tracerIndex, InvocationData inInvocationData) {
      Object messageObject = getMethodObject(inInvocationData);
      if (messageObject != null) {
         try {
            Method setPropertyMethod = messageObject.getClass().getMethod(SET_STRING_PROPERTY, new Class[] { String.class, String.class });
            setPropertyMethod.setAccessible(true);

            String correlationid = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
            setPropertyMethod.invoke(messageObject, new Object[] { "CorID", correlationid });

            Object destinationObject = inInvocationData.getInvocationParameterAsObject(0);
            Object producerObject = inInvocationData.getInvocationObject();

            // This runs after the property is set, so an exception here is logged while the
            // injected CorID stays on the message; the name is used only in the log line.
            Object queueName = QueueNameHelper.extractQueueName(getAgent(), destinationObject, producerObject);
            this.getModuleFeedback().info("Destination " + queueName + "- Injected CorID " + correlationid);
         } catch (Exception e) {
            this.getAgent().IAgent_getModuleFeedback().error(e);
            this.getAgent().IAgent_getModuleFeedback().error("Error in correlation");
         }
      }
   }

   // Finds the message parameter and caches its position per probe method descriptor
   private Object getMethodObject (InvocationData inInvocationData) {
      Integer position = positionMap.get(inInvocationData.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
      Object messageObject = null;
      // A value of -1 is handled like a missing entry, and both cases trigger a type check of
      // arguments 0 and 1.
      if ((position == null) || (position == -1)) {
         Object objectToCheck = inInvocationData.getInvocationParameterAsObject(0);
         try {
            // The Message type is resolved through the invoking object's class loader without
            // initializing it. If it cannot be found, the exception lands in the catch and null is
            // returned.
            Class messageClass = Class.forName("javax.jms.Message", false, inInvocationData.getInvocationObject().getClass().getClassLoader());
            if ((objectToCheck != null) && messageClass.isAssignableFrom(objectToCheck.getClass())) {
               messageObject = objectToCheck;
               position = 0;
               positionMap.put(inInvocationData.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor(), position);
            } else {
               objectToCheck = inInvocationData.getInvocationParameterAsObject(1);
               if ((objectToCheck != null) && messageClass.isAssignableFrom(objectToCheck.getClass())) {
                  messageObject = objectToCheck;
                  position = 1;
                  positionMap.put(inInvocationData.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor(), position);
               }
            }
         } catch (Exception e1) {
            this.getModuleFeedback().error("Error looking up MessageProducer class");
            this.getModuleFeedback().error(e1);
         }
      } else {
         // A cached position is used without a type check.
         messageObject = inInvocationData.getInvocationParameterAsObject(position);
      }
      return messageObject;
   }

   public ReentrancyLevel ITracerFactory_getReentrancyLevel () {
      return fReentrancyLevel;
   }

   public boolean ITracerFactory_isShutoff () {
      return false;
   }

   public void doOnEndTrace (int tracerIndex, IStackElement frame, ITransactionElement txn) {
   }

   public void doOnStartTrace (int tracerIndex, IStackElement frame, ITransactionElement txn) {
   }

   protected void doOnAbortedTransactionEndTrace (int tracerIndex, IStackElement frame) {
   }
}
