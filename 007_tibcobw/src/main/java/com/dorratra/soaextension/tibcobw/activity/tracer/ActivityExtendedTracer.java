/*
 * When a traced activity call ends with an exception, ITracer_finishTrace builds a descriptive
 * message for the error snapshot feature and counts one incident under the formatted group name.
 * It then attaches error details to the component tracer as extra parameters. The details come
 * from the throwable through reflection (getData, getCode, getExceptionCause) and from the first
 * invocation parameter (getName, getService), so a missing method costs only a warning and that
 * detail. The enableErrorDetails parameter, read once in the constructor, decides whether the data
 * is expanded by XINodePropertiesCreator or added as a single string.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
* Counts the errors of an Activity and adds the error details as extra parameters.
* This Activity can have different names depending on the Instrumentation furnished by the Activity Group.
* 
* In this case this is only created for errors
* 
*/
public class ActivityExtendedTracer extends ASingleInstanceTracerFactoryHC {

	private static final String	CAUSE	= "Cause";
	private static final String	CODE2	= "Code";
	private static final String	ERROR_DETAILS	= "Error details";
	private static final String TIBCO = "Tibco - ";
	private static final char METRICDIVIDER = ':';
	/**
	 * This stays false unless the tracer parameter enables it.
	 */
	private boolean enableErrorDetails = false;
	
	/**
	 * The field is static, so one creator is shared by all instances of this tracer.
	 */
	private static final XINodePropertiesCreator xiNodePropertiesCreator = new XINodePropertiesCreator();  
	
    public ActivityExtendedTracer(IAgent agent, AttributeListing attList, ProbeIdentification probeInfo,
			Object traceTarget) {
		super(agent, attList, probeInfo, traceTarget);
		// parseBoolean gives true only for "true" in any letter case, so any other text leaves the
		// flag false.
		String checkEnableErrorDetails = getParameter("enableErrorDetails");
		if (checkEnableErrorDetails != null) {
			try {
			  enableErrorDetails = Boolean.parseBoolean(checkEnableErrorDetails);
			} catch (Exception e) {
				getModuleFeedback().error("Activities - enableErrorDetails variable must be true/false");
			}
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData invData) {	
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData invData) {
		if (invData.hasInvocationThrownException()) {
			Throwable t = invData.getInvocationThrownException();

			String groupNameApplicationName = formatParameterizedName(invData);
			// The message is joined with ':'. For example, group "OrderApp", activity "Map" and
			// message "bad input" give "Tibco - OrderApp:Map:bad input".
			StringBuffer ErrorMessage = new StringBuffer(TIBCO);
			ErrorMessage.append(groupNameApplicationName);
			ErrorMessage.append(METRICDIVIDER);
			ErrorMessage.append(ActivityNameUtil.extractActivityName(invData, getAgent()));
			ErrorMessage.append(METRICDIVIDER);
			ErrorMessage.append(t.getMessage());
				
			
			// The boundary error is noted only when the snapshot feature returns true. The counter
			// below is keyed by the group name alone, so all activities in a group share it.
			if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(ErrorMessage.toString())) {
				getAgent().IAgent_getComponentTracer().noteBoundaryError();
			}
			// we dont add the messasge into the metric as this is too fine grained metriccreation
			getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(groupNameApplicationName.toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
			// add error details (full XiNode extraction if enabled)
			Object XiNodeData = receiveData(t);
			// The value is null when getData is missing, fails, or returns null; in that case no
			// error details are added.
			if (XiNodeData != null) {
				if (enableErrorDetails) {
					xiNodePropertiesCreator.extractXINode(XiNodeData,getAgent().IAgent_getModuleFeedback(),getComponentTracer());
				} else {
				    // Without the flag, the whole data object is recorded as one "Error details"
				    // string.
				    getComponentTracer().addExtraParameter(ERROR_DETAILS, XiNodeData.toString());
				}
			}
			String code = receiveCode(t);
			// Code is added even when receiveCode returned null after a failed lookup.
			getComponentTracer().addExtraParameter(CODE2, code);
			// add cause
			Throwable cause = receiveExceptionCause(t);
			if (cause != null) {
		        getComponentTracer().addExtraParameter(CAUSE, cause.toString());
			}
			// add process context
			Object processcontext = invData.getInvocationParameterAsObject(0);
			// The first invocation parameter is treated as a process context and read only through
			// reflection, so its class is not needed at compile time.
			if (processcontext != null) {
				outputProcessContext(processcontext);
			}
		}
	}

	/**
	 * All four getMethod lookups must succeed before anything is added, although only Name and
	 * Service are written. A NoSuchMethodException, a null name or a non-String service is caught
	 * below as a warning. If the service read fails, Name may already have been added.
	 */
	private void outputProcessContext(Object processcontext) {
		// retrieve properties
		ComponentTracer componentTracer = getComponentTracer();
		try {
			Method getId = processcontext.getClass().getMethod("getId");
			getId.setAccessible(true);
			Method getName = processcontext.getClass().getMethod("getName");
			getName.setAccessible(true);
			Method getInvocationName = processcontext.getClass().getMethod("getInvocationName");
			getInvocationName.setAccessible(true);
			Method getService = processcontext.getClass().getMethod("getService");
			getService.setAccessible(true);
			componentTracer.addExtraParameter("Name", getName.invoke(processcontext).toString());
			componentTracer.addExtraParameter("Service", (String) getService.invoke(processcontext));
		} catch (Throwable t) { 
			getAgent().IAgent_getModuleFeedback().warn("Error retrieving activity error information: "+t.getMessage());
		}
	}

	/**
	 * The lookup uses getMethod, so it finds only public methods. Any failure, including a missing
	 * method on a plain Throwable or a failed cast, logs a warning and returns null.
	 */
	private Throwable receiveExceptionCause(Throwable t) {
		try {
			Method getData = t.getClass().getMethod("getExceptionCause");
			return (Throwable) getData.invoke(t);
		} catch (Exception e1) {
			getAgent().IAgent_getModuleFeedback().warn("Error retrieving activity error information: "+e1.getMessage());
			return null;
		} 		
	}

	/**
	 * As above, a getCode that is missing or returns a non-String gives null after a warning.
	 */
	private String receiveCode(Throwable t) {
		try {
			Method getData = t.getClass().getMethod("getCode");
			return (String) getData.invoke(t);
		} catch (Exception e1) {
			getAgent().IAgent_getModuleFeedback().warn("Error retrieving activity error information: "+e1.getMessage());
			return null;
		} 		
	}

	/**
	 * The data object is returned uncast, so callers decide how to render it.
	 */
	private Object receiveData(Throwable t) {
		try {
			Method getData = t.getClass().getMethod("getData");
			return getData.invoke(t);
		} catch (Exception e1) {
			getAgent().IAgent_getModuleFeedback().warn("Error retrieving activity error information: "+e1.getMessage());
			return null;
		} 		
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	/**
	 * The transaction hooks below are intentionally empty, and all work happens in
	 * ITracer_finishTrace.
	 */
	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement pptStackElement) {
	}

	@Override
	public void doOnEndTrace(int tracerIndex, IStackElement pptStackElement,
			ITransactionElement transactionElement) {
	}

	@Override
	public void doOnStartTrace(int tracerIndex, IStackElement pptStackElement,
			ITransactionElement transactionElement) {	
	}

	/**
	 * The tracer never reports itself as shut off.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
