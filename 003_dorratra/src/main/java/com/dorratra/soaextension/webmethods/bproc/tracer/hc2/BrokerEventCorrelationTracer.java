/*
 * Before a traced call runs, overwrites the correlation id field inside the broker event passed as
 * invocation parameter 1 with the agent's current outgoing correlation id. Only the start hook
 * does any work. The finish, abort and transaction hooks are empty, and the factory reports no
 * reentrancy level and is never shut off.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer.hc2;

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
import com.dorratra.util.properties.AttributeListing;

public class BrokerEventCorrelationTracer extends ASingleInstanceTracerFactoryHC
{
    /**
     * Obtained from the agent once in the constructor and used only to log reflection failures at
     * debug level.
     */
    IModuleFeedbackChannel iModuleFeedbackChannel;
    
    public BrokerEventCorrelationTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
        iModuleFeedbackChannel = agent.IAgent_getModuleFeedback();
    }
    
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data)
    {
    }
    
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {
        // Grab the BrokerEvent
        Object brokerEvent = invocationData.getInvocationParameterAsObject(1);
        
        // If the BrokerEvent is not null we proceed to overwrite the DEFAULT CorrelationID
        if (brokerEvent != null)
        {
            // Computed only when an event is present, in the stripped header form, and before any
            // reflective access so the value is ready to pass to setField.
            String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
            
            // The event's native_event sub-object and its setField method are reached by name
            // through reflection. If the field is absent, its value is null, or no setField
            // matches the four parameter types, an exception ends the attempt.
            try
            {
                // Access the native_event sub-object within the BrokerEvent
                Object nativeEvent = ReflectionUtils.getFieldValueOfObject(brokerEvent.getClass(), brokerEvent, "native_event");
                // Use the native_event sub-object to overwrite the brokerEvent CorrelationID to the outgoing one
                ReflectionUtils.invokeMethodOnObject(nativeEvent, "setField", 
                        new Class[] { String.class, short.class, Object.class, boolean.class },
                        new Object[] {"CorID", Short.valueOf((short) 66), cacheCorrelationId, Boolean.TRUE} );
            }
            catch (Exception e)
            {
                // The failure is logged at debug and swallowed, so the traced call continues with
                // whatever state the event had.
                iModuleFeedbackChannel.debug(e);
            }
        }
    }
    
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
    }
    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }
    
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }
    
    public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
    {
    }
    
    public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
    {
    }
}
