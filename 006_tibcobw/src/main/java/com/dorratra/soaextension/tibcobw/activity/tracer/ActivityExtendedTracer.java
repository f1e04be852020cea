/*
 * Adds extra component parameters to the agent's error reporting for a failing activity, read from
 * the thrown exception and from the first invocation argument. After the parent's finish handling,
 * it reads the exception's data, code and cause through reflection. The data is either walked into
 * separate parameters by the shared XINodePropertiesCreator or stored whole as text, depending on
 * the enableErrorDetails tracer parameter. Each reflective lookup logs a warning and yields null
 * on failure, so a missing method drops only its own parameter.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.MethodThrewErrorReportingTracer;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class ActivityExtendedTracer extends MethodThrewErrorReportingTracer{

	private static final String CAUSE = "Cause";
	private static final String CODE = "Code";
	private static final String ERROR_DETAILS = "Error details";
	/**
	 * Read once in the constructor. It stays false when the parameter is absent, and any value
	 * other than "true" (ignoring case) also gives false.
	 */
	private boolean enableErrorDetails = false;
	
	public static final String ERROR_MESS = "Error retrieving activity error information: ";
	/**
	 * One static instance serves every tracer, so its reflective method caches are filled from the
	 * first nodes that any tracer passes in.
	 */
	private static final XINodePropertiesCreator xiNodePropertiesCreator = new XINodePropertiesCreator();
	
	public ActivityExtendedTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentifier, Object conf) {
		super(agent, parameters, probeIdentifier, conf);
		
		String enableErrorDetailsString = getParameter("enableErrorDetails");
		if(enableErrorDetailsString != null){
			try {
				enableErrorDetails = Boolean.parseBoolean(enableErrorDetailsString);
			} catch(Exception e) {
				TibcoBWUtils.getLogger().error("Activities - " +
						"enableErrorDetails variable must be true/false", e);
			}
		}		
	}

	/**
	 * Adds the data, code and cause of the thrown exception, plus the
	 * process context, as extra parameters of the component.
	 */
	@Override
	public void doFinishTrace( int tracerIndex, InvocationData invocationData) {
		// The parent's finish handling runs first, whether or not an exception was thrown.
		super.doFinishTrace(tracerIndex, invocationData);
		
	    if( invocationData.hasInvocationThrownException() )
	        {
	        Throwable throwable = invocationData.getInvocationThrownException();
	        Object xiNode = receiveData(throwable);
	        if (xiNode != null) {
	        	// With details on, each element and attribute becomes its own parameter. Otherwise
	        	// the whole node's text goes under "Error details".
	        	if (enableErrorDetails) {
		        	xiNodePropertiesCreator.extractXINode(xiNode, getAgent().IAgent_getModuleFeedback(), getComponentTracer());
	        	} else {
	        		getComponentTracer().addExtraParameter(ERROR_DETAILS, xiNode.toString());	        	
		        }
	        }
	        
	        String code = receiveCode(throwable);
	        // Added even when the lookup failed and returned null.
	        getComponentTracer().addExtraParameter(CODE, code);
	        
	        Throwable cause = receiveExceptionCause(throwable);
	        if(cause != null) {
	        	getComponentTracer().addExtraParameter(CAUSE, cause.toString());
	        }
	        
	    	// Argument 0 of the traced method is taken as the process context, and only its name
	    	// and service are reported.
	    	Object processContext = invocationData.getInvocationParameterAsObject(0);
	    	if(processContext != null)
	    	{
	    		outputProcessContext(processContext);
	    	}
	        
	        }
	    
	}
	
	private void outputProcessContext(Object processContext)
	{
		// All four methods are looked up before any parameter is added. If any lookup fails,
		// neither Name nor Service is recorded and only a warning is logged.
		ComponentTracer componentTracer = getComponentTracer();
		try
		{
			Method getID = processContext.getClass().getMethod("getId");
			getID.setAccessible(true);
			Method getName = processContext.getClass().getMethod("getName");
			getName.setAccessible(true);
			Method getInvocationName = processContext.getClass().getMethod("getInvocationName");
			getInvocationName.setAccessible(true);
			Method getService = processContext.getClass().getMethod("getService");
			getService.setAccessible(true);
			
			componentTracer.addExtraParameter("Name", getName.invoke(processContext).toString());
			componentTracer.addExtraParameter("Service", (String)getService.invoke(processContext));

		}
		catch(Exception e)
		{
			TibcoBWUtils.getLogger().warn(ERROR_MESS + e.getMessage(), e);
		}
	}
	
	private Throwable receiveExceptionCause(Throwable baseExceptionObject) {
		Throwable foundObject = null;
    	try {
    		// Calls the exception's own getExceptionCause method, not Throwable.getCause.
    		// Exceptions without that method give null after a logged warning, and no Cause
    		// parameter is added.
    		Method getCause = baseExceptionObject.getClass().getMethod("getExceptionCause");
    		foundObject = (Throwable) getCause.invoke(baseExceptionObject);
    	} catch (Exception e) {
    		TibcoBWUtils.getLogger().warn(ERROR_MESS + e.getMessage(), e);
    	}
		return foundObject;
	}

	private String receiveCode(Throwable throwable) {
		String foundCode = null;
    	try {
    		Method getCode = throwable.getClass().getMethod("getCode");
    		foundCode = (String) getCode.invoke(throwable);
    	} catch (Exception e) {
    		TibcoBWUtils.getLogger().warn(ERROR_MESS + e.getMessage(), e);
    	}
		return foundCode;
	}

	private Object receiveData(Throwable throwable) {
		Object foundObject = null;
    	try {
    		// A null result, from a failed lookup or from the method itself, means no
    		// error-details parameter is added at all.
    		Method getData = throwable.getClass().getMethod("getData");
    		foundObject = getData.invoke(throwable);
    	} catch (Exception e) {
    		TibcoBWUtils.getLogger().warn(ERROR_MESS + e.getMessage(), e);
    	}
		return foundObject;
	}	

}
