/*
 * Writes a new correlation id into each outgoing JMS message when a traced send starts. The
 * message is found among the first two invocation parameters by checking them against
 * javax.jms.Message. The matching index is cached per probe method descriptor in a static
 * synchronized map shared by all instances, so later calls of the same method skip the check. The
 * id is stored in the "CorID" string property through a reflective setStringProperty call and
 * logged together with the destination's queue name. Only startTrace does work; the finish, end
 * and aborted hooks are empty.
 */
package com.dorratra.soaextension.tibcobw.jms;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.tibcobw.QueueNameHelper;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
*  
* Injects correlation id in jms messages sent out.
* 
* 
*/
public class JMSSendCorrelationTracer extends ASingleInstanceTracerFactoryHC {

private ReentrancyLevel fReentrancyLevel;

private static final String SET_STRING_PROPERTY =  "setStringProperty";

//Stores the position of the parameter in the Invocation Parameters array
private static Map<String,Integer> positionMap = Collections.synchronizedMap(new HashMap<String,Integer>());

public JMSSendCorrelationTracer(IAgent paramIAgent,
		AttributeListing paramAttributeListing,
		ProbeIdentification paramProbeIdentification,
		Object paramObject) {
	super(paramIAgent, paramAttributeListing, paramProbeIdentification, paramObject);
	// The reentrancy level is computed once here from kNone and returned unchanged by the
	// reentrancy getter.
	fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
}

public void ITracer_finishTrace(int i, InvocationData data) 
{
	
}

protected void doOnAbortedTransactionEndTrace(int paramInt,
        IStackElement paramIStackElement)
{

}
public void doOnEndTrace(int paramInt,
        IStackElement paramIStackElement,
        ITransactionElement paramITransactionElement) 
{
	
}

public void doOnStartTrace(int paramInt,IStackElement paramIStackElement,
                                ITransactionElement paramITransactionElement) 
{
	
}

public ReentrancyLevel ITracerFactory_getReentrancyLevel()
{      
  return this.fReentrancyLevel;
}

/**
 * This always returns false, so the agent never treats this tracer as shut off.
 */
public boolean ITracerFactory_isShutoff() {
	return false;
}
public void ITracer_startTrace(int i, InvocationData data)
{
	
	// The lookup returns null when neither parameter 0 nor parameter 1 is a Message, and then
	// nothing is injected.
	Object msgObj = getMethodObject(data);
	if(msgObj != null)
	{
    Method sMethod;
	try 
    {
	        sMethod = msgObj.getClass().getMethod(SET_STRING_PROPERTY,String.class,String.class);
    		sMethod.setAccessible(true);
    		// A fresh id is created for each send; its header-stripped form is the value that is
    		// both written and logged.
    		CorrelationId corrId = new CorrelationId();
    		String corIdStripped = corrId.getOutgoingCorrelationIdStrippedForHeader();
    		sMethod.invoke(msgObj,"CorID",corIdStripped);
    		
    		// The destination and producer are used only to name the queue in the log line. The
    		// property is already set by this point, so a failure below still leaves the id
    		// injected.
    		Object destination = data.getInvocationParameterAsObject(0);
    		Object producer = data.getInvocationObject();
    		
    		Object queueName = QueueNameHelper.extractQueueName(getAgent(),destination,producer);
    		getModuleFeedback().info("Destination "+queueName+"- Injected CorID "+corIdStripped);	
    		
    	} 
    catch (Exception e) 
    {
    	getAgent().IAgent_getModuleFeedback().error(e);
    	getAgent().IAgent_getModuleFeedback().error("Error in correlation");
    } 
	}
		
	
}

private Object getMethodObject(InvocationData data) {
	// A null entry means this method has not been matched yet; an entry of -1 is handled the same
	// way.
	Integer position = positionMap.get(data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
	Object msgObj = null; 
	if(position==null || position.intValue()==-1)
	{
		// Parameter 0 is checked first. For example, send(Destination, Message) fails at 0,
		// matches at 1, and index 1 is cached.
		Object msg = data.getInvocationParameterAsObject(0);
		Class messageClass;
		try 
		{
			// Message is resolved through the invocation object's class loader without
			// being initialized.
			messageClass = Class.forName("javax.jms.Message", 
																false, data.getInvocationObject().getClass().getClassLoader());
			// A parameter qualifies when its runtime class is a Message.
			if(msg!=null && messageClass.isAssignableFrom(msg.getClass()))
			{
				msgObj = msg;
				position = new Integer(0);
				positionMap.put(data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor(),position);
			}
			else
			{
				// If neither parameter matches, nothing is cached, so the check runs again on the
				// next call.
				msg = data.getInvocationParameterAsObject(1);
				if(msg!=null && messageClass.isAssignableFrom(msg.getClass()))
				{
					msgObj = msg;
					position = new Integer(1);
					positionMap.put(data.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor(),position);
				}
			}
		} catch (Exception e1) 
		{
			// This is raised when javax.jms.Message cannot be loaded through the invocation
			// object's class loader, among other failures; msgObj then stays null.
			getModuleFeedback().error("Error looking up MessageProducer class");
			getModuleFeedback().error(e1);
		}

			
	}
	else
	{
		// The cached index is used without checking the parameter's type again.
		msgObj = data.getInvocationParameterAsObject(position);
	}
	return msgObj;
}
}
