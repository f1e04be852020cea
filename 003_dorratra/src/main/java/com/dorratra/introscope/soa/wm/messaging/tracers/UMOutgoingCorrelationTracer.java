/*
 * Stamps correlation data on an outgoing message before it is published. On entry the tracer reads
 * the destination (the traced object) and the message (parameter 0), both through reflection. It
 * writes three string properties into the message's properties object: a new outgoing correlation
 * id, the destination name and a destination type label. UMIncomingCorrelationTracer and
 * UMJmsListenerTracer read the correlation and destination-name keys on the receiving side. An
 * exception in this path is logged and not rethrown.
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
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

public class UMOutgoingCorrelationTracer extends ASingleInstanceTracerFactoryHC {
  private final Module module = new Module("UMCorrelationTracer");

  public UMOutgoingCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {

    Object message = data.getInvocationParameterAsObject(0);
    Object destination = data.getInvocationObject();
    
    try{
      //invoke the getName Method using reflection 
      //get the Destination Name
      String destinationName = (String) ReflectionUtils.invokeMethodOnObject(destination, "getName",false,getModuleFeedback());
      //get the Destination type 
      Integer destinationTypeInt = (Integer)  ReflectionUtils.invokeMethodOnObject(destination, "getType",false,getModuleFeedback());
      // Type codes map to labels: getType returning 1 gives "Queues", 5 gives "Topics", and any
      // other value, such as 3, keeps "Unknown".
      String destinationType = "Unknown";
      
      if(1 == destinationTypeInt)
        destinationType = "Queues";
      else if(5 == destinationTypeInt)
        destinationType = "Topics";
      
      //Use this opportunity to inject correlation information in the message we are about to publish
      String correlationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
      
      // The guard keeps the message string from being built when debug logging is off.
      if(getModuleFeedback().isDebugEnabled(this.module)){
        getModuleFeedback().debug(this.module, "Correlation ID is "+ correlationId+ " Destination Name :"+destinationName+" Type"+ destinationTypeInt);        
      }
      
      
      // Reads the message's existing properties so the correlation entries are added to them; a
      // null result leads to creating an empty properties object instead.
      Object messageProperties = ReflectionUtils.invokeMethodOnObject(message,"getProperties",true,getModuleFeedback());
      
      if(messageProperties == null){
        //get a new object for set into message
        Class nEventProperties = Class.forName("com.pcbsys.nirvana.client.nEventProperties",false,data.getInvocationObject().getClass().getClassLoader());
        
        // Class.newInstance needs an accessible no-argument constructor; if it is missing, the
        // exception ends the injection and is logged below.
        messageProperties = nEventProperties.newInstance();
        
        if(getModuleFeedback().isDebugEnabled(this.module)){
          getModuleFeedback().debug(this.module, "Message propeties created as its null");        
        }
        

      }else{
        if(getModuleFeedback().isDebugEnabled(this.module)){
          getModuleFeedback().debug(this.module, "Message propeties exists");        
        }
        
      }
      
        //put values
        ReflectionUtils.invokeMethodOnObject(messageProperties.getClass(),messageProperties,
            "put",new String[]{"java.lang.String","java.lang.String"},
            new Object[]{"CA_APM_CorID",correlationId},true,getModuleFeedback());

        ReflectionUtils.invokeMethodOnObject(messageProperties.getClass(),messageProperties,
            "put",new String[]{"java.lang.String","java.lang.String"},
            new Object[]{"CA_APM_UM_DESTINATION_NAME",destinationName},true,getModuleFeedback());

        // The setProperties call that follows attaches a newly created properties object to the
        // message; for an existing object it writes back the same instance that getProperties
        // returned.
        ReflectionUtils.invokeMethodOnObject(messageProperties.getClass(),messageProperties,
            "put",new String[]{"java.lang.String","java.lang.String"},
            new Object[]{"CA_APM_UM_DESTINATION_TYPE",destinationType},true,getModuleFeedback());        
        
        
        //set properties
        ReflectionUtils.invokeMethodOnObject(message.getClass(),message,
            "setProperties",new String[]{"com.pcbsys.nirvana.client.nEventProperties"},new Object[]{messageProperties},true,getModuleFeedback());

        if(getModuleFeedback().isDebugEnabled(this.module)){
          getModuleFeedback().debug(this.module, "Correlation set successfully");        
        }

    }catch(Exception e){
      // A failure at any step stops the remaining puts and setProperties; the message is logged at
      // error level and the stack trace at debug level.
      getModuleFeedback().error(this.module, "Error injecting correlation information in message: " + e.getMessage());
      getModuleFeedback().debug(this.module, e.getMessage(), e);      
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
