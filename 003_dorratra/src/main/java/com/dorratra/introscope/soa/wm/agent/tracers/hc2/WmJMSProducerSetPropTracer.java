/*
 * Stamps outgoing JMS messages with the current outgoing correlation id. Before the traced
 * producer call runs, ITracer_startTrace takes its third argument as the message and, if that is
 * not null, calls setStringProperty through reflection to store the id under "CorID". Every other
 * hook is empty, so nothing is read back after the call. Failures are logged and kept inside the
 * handler.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

/**************************************************************************************************
 * Tracer that sets the correlation id as a string property on outgoing JMS messages
 * 
 **************************************************************************************************/
public class WmJMSProducerSetPropTracer extends ASingleInstanceTracerFactoryHC {
	
	/**************************************************************************
	 * Constructor
	 *************************************************************************/
	
	public WmJMSProducerSetPropTracer(IAgent caller, AttributeListing parameters, ProbeIdentification probeIdentification,
			Object objectTracedWhenInstrumenting) {
		super(caller, parameters, probeIdentification, objectTracedWhenInstrumenting);
		
	}
	
	
	@Override
	protected void doOnAbortedTransactionEndTrace(int probeIndex, IStackElement stackElement) {
		//NOOP
	}

	/**************************************************************************
     * Handler for "Before Trace" events from the agent.
     * 
     * Called when a new trace invocation has started.
     * 
     * @param probeIndex
     *            The index used to reference an instance of this tracer.
     * @param invocationData
     *            Represents a dynamic invocation.
     *************************************************************************/ 
    public void ITracer_startTrace(int probeIndex, InvocationData invocationData) {
		try {
			// Index 2 is the third argument of the traced call, the one treated as the message.
			Object objMessage = invocationData.getInvocationParameterAsObject(2);
			
			// The id is computed and logged even when the message is null, in which case nothing
			// is set.
			String corId = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
			WMUtils.getLogger().debug("WmJMSProducerSetPropTracer.corId"+corId);
			if (objMessage != null) {
				 // Sets the "CorID" string property before the traced call proceeds, so the
				 // property is on the message by the time the call runs.
				 ReflectionUtils.invokeMethodOnObject(objMessage, "setStringProperty", new Class [] {String.class, String.class}, new Object [] {"CorID", corId});
			}
		} catch (Exception e) {
			// Logs the message at error level and the full exception at debug level, without
			// rethrowing.
			WMUtils.getLogger().error(e.getMessage());
			WMUtils.getLogger().debug(e);
		}
    }

    public void doOnEndTrace(int probeIndex, IStackElement stackElement,
            ITransactionElement transactionElement) {
        
    }

    public void doOnStartTrace(int probeIndex, IStackElement stackElement,
            ITransactionElement transactionElement) {
        
    }

    /**
     * Empty, because the property has to be set before the call rather than after it.
     */
    public void ITracer_finishTrace(int probeIndex, InvocationData invocationData) {
		
	}

    
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kNone;
    }

    /**
     * Never reports the tracer as shut off.
     */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }
}
