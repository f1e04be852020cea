/*
 * Reads an inbound correlation id from a received JMS message when a traced receive starts. The
 * blame-point trace is started first and then tagged with the component name as its normalized
 * URL. If JMS read correlation is enabled in TibcoBWUtils, the message is taken from the first
 * invocation parameter through a reflective getMessage call. The string property "CorID" is tried
 * first, then "CorIDForSOAPInvocation", and a CorrelationId is built from the first non-blank
 * value; a warning is logged when neither property yields one.
 */
package com.dorratra.soaextension.tibcobw.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class JMSReceiveCorrelationTracer extends BlamePointTracer {


	private static final Class[] STRINGCLASSARRAY = new Class[]{String.class};
	private static final String GET_STRING_PROPERTY =  "getStringProperty";
	private static final Object[] EMPTYOBJECTARRAY = new Object[0];
	private static final String GET_MESSAGE = "getMessage";
	private static final Class[] EMPTYCLASSARRAY = new Class[0];
	private IModuleFeedbackChannel log; 
	private static final Module sModule = new Module("Tibco JMS Receive Tracer");
public JMSReceiveCorrelationTracer(	IAgent paramIAgent,	AttributeListing paramAttributeListing, 
	ProbeIdentification paramProbeIdentification, Object paramObject) 
{
		super(paramIAgent, paramAttributeListing, paramProbeIdentification, paramObject);
		
		this.log = paramIAgent.IAgent_getModuleFeedback();
}
@Override
public void ITracer_startTrace(int paramInt, InvocationData paramInvocationData)  
{
 	super.ITracer_startTrace(paramInt, paramInvocationData);
 
 	getComponentTracer().addExtraParameter("Normalized URL", paramInvocationData.getComponentName());
 	getComponentTracer().setInURLTracingContext();
 	
 	// With this switch off, the trace only gets the URL tagging and the message is never touched.
 	if(TibcoBWUtils.correlationJMSReadEnabled()){
	    Object pEObj = paramInvocationData.getInvocationParameterAsObject(0);
	    Object msgObj = null;
	    try{
	         // The method is resolved on the runtime class of parameter 0. A null parameter throws
	         // here, is logged by the catch, and leaves msgObj null.
	         Method gMethod = pEObj.getClass().getMethod(GET_MESSAGE,EMPTYCLASSARRAY);
	         gMethod.setAccessible(true);
	    	 msgObj = gMethod.invoke(pEObj, EMPTYOBJECTARRAY);
	    }
	    
	     catch(Exception e){
	    	log.error(e);
	    	log.error(sModule,"Error in addon jms correlation");
	     }
	    // This branch is reached both when getMessage returned null and when the lookup failed, so
	    // no property read is attempted in either case.
	    if(msgObj==null) {
	    	log.debug("No message Object found by JMS receive");
	    	return;
	    }
	    // The SOAP invocation property is read only when "CorID" is absent, blank or could not be
	    // read.
	    if(!readCorrelation(msgObj, "CorID")){
	    	boolean result = readCorrelation(msgObj, "CorIDForSOAPInvocation");
	    	if(!result){
	    		getAgent().IAgent_getModuleFeedback().warn("No correlation ID found in inbound JMS message - JMS Receive Correlation");
	    	}
	    }
	   
    } 
}
/**
 * 
 * Implements Correlation
 * 
 * @param msgObj JMS message object
 * @param uniqueId name of the string property holding the correlation id
 * 
 * @return true if a correlation id was found and applied
 */
private boolean readCorrelation(Object msgObj, String uniqueId) {
try {
		
	            Method gMethod = msgObj.getClass().getMethod(GET_STRING_PROPERTY,STRINGCLASSARRAY);
	            gMethod.setAccessible(true);
        String elemContent = null;
        elemContent = (String)gMethod.invoke(msgObj, uniqueId);
        // A whitespace-only value counts as absent: "  " trims to "", so false is returned and the
        // caller tries the next property name.
        if(elemContent==null || elemContent.trim().equals("")) {
        	return false;
        }
	     CorrelationId corrId = new CorrelationId(elemContent);

    		return true;
     		} catch (Exception e) {
     			// Any reflective failure is logged and falls through to false, which the caller
     			// treats the same as a missing property.
     			log.error(e);
     			log.error(sModule,"Error in addon jms correlation");
 		} 
    return false;
}
}
