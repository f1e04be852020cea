package com.dorratra.soaextension.tibcobw.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * Reads the correlation id from the message a receive call returns, once the call has finished.
 */
public class QueueReceiveCorrelationTracer extends BlamePointTracer {

	/**
	 * Static, so it is shared by every instance. It is set from a non-null message's class and
	 * looked up again when a later message is not an instance of its declaring class. While it is null, readCorrelation fails inside its
	 * try and returns false.
	 */
	private static Method getPropertyMethod= null;
	private static final Class[] STRINGCLASSARRAY = new Class[]{String.class};
	private IModuleFeedbackChannel log; 
	private static final String GET_STRING_PROPERTY =  "getStringProperty";
	
	public QueueReceiveCorrelationTracer(	IAgent paramIAgent,	AttributeListing paramAttributeListing, 
	ProbeIdentification paramProbeIdentification, Object paramObject) 
	{
			super(paramIAgent, paramAttributeListing, paramProbeIdentification, paramObject);
			
			this.log = paramIAgent.IAgent_getModuleFeedback();
	}
	@Override
	public void ITracer_finishTrace(int paramInt, InvocationData data)  
	{
		
		// Only a normally returned result is inspected.
		if(data.hasMethodResultAvailable())
		{
			Object msgObj = data.getInvocationReturnValueAsObject();
		    if(msgObj!=null)
		    {
			    if(getPropertyMethod==null || !getPropertyMethod.getDeclaringClass().isInstance(msgObj))
 	    		{
	    			try {
						getPropertyMethod = msgObj.getClass().getMethod(GET_STRING_PROPERTY,STRINGCLASSARRAY);
						getPropertyMethod.setAccessible(true);
	    			} catch (Exception e) {
	    				log.error(e);
	    				log.error("Error in correlation");
	    			}
 	    		}
			    // Same order as the JMS receive tracer: "CorID" first, then
			    // "CorIDForSOAPInvocation", with a warning only when both fail.
			    if(!readCorrelation(msgObj, "CorID")){
			    	boolean result = readCorrelation(msgObj, "CorIDForSOAPInvocation");
			    	if(!result){
			    		getAgent().IAgent_getModuleFeedback().warn("No correlation ID found in inbound queue messge - QueueReceiveCorrelation");
			    	}
			    }
		    }
		}
		
		// The base finish runs last, after any correlation id has been read.
		super.ITracer_finishTrace(paramInt,data);
			
    }
	/**
	 * 
	 * Implements Correlation
	 * 
	 * @param msgObj received JMS message object
	 * @param corvar name of the string property holding the correlation id
	 * 
	 * @return true if a correlation id was found and applied
	 */
	private boolean readCorrelation(Object msgObj, String corvar) {
	try {
		     		String elemContent = null;
		     		// Depends on getPropertyMethod having been set in ITracer_finishTrace.
		     		elemContent = (String)getPropertyMethod.invoke(msgObj, corvar);
		     		if(elemContent==null || elemContent.trim().equals("")) {
		     			return false;
		     		}
		     		
				    CorrelationId corrId = new CorrelationId(elemContent);
		
		    		return true;
		     		} catch (Exception e) {
		     			log.error(e);
		     			log.error("Error in correlation");
		 		} 
	    return false;
	}
	}
