/*
 * Copies request parameters out of a data node passed to the traced method into
 * RequestParameterContainer before the method runs. The constructor reads a session-parameter
 * regex and a web-service expression from the agent properties. Only when both are set does the
 * instance mark itself initialized, and only then does ITracer_startTrace act. That hook passes
 * argument 1, with both settings, to XiNodeInformationExtractor. It then stores the resulting map
 * in the container, or resets the container when the map is empty. Every other hook does nothing.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.soaextension.tibcobw.transport.tracer.RequestParameterContainer;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

public class ActivityExtendedXiNodeTracer extends ASingleInstanceTracerFactoryHC {
	
	private static final String PROPERTY_WEBSERVICES_AMADEUS_COM = "tibco.regex.webserviceparameter";
	/**
	 * The search expression from the property file.
	 */
	private static final String TIBCO_REGEX_SESSION_PARAMETER_SEARCH_EXPRESSION = "tibco.regex.SessionParameterSearchExpression";
	/**
	 * Static, so every instance shares the last values read, while the initialized flag belongs to
	 * each instance.
	 */
	private static String regex;
	private static String webServiceCheck;
	public ActivityExtendedXiNodeTracer( IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentifier, Object conf )
	{
		super( agent, parameters, probeIdentifier, conf );
		initialize(agent);
	}
	//Initialization of the parameters
	public void initialize(IAgent agent) {
		// Guarded by the per-instance flag. A successful read happens once per instance, while a
		// failed one is repeated if initialize is called again, logging both errors each time.
		if (!initialized) {
			setRegex(agent.IAgent_getIndexedProperties().getProperty(TIBCO_REGEX_SESSION_PARAMETER_SEARCH_EXPRESSION));
			setWebServiceCheck(agent.IAgent_getIndexedProperties().getProperty(PROPERTY_WEBSERVICES_AMADEUS_COM));
			if(getRegex() != null && webServiceCheck != null) {
				getModuleFeedback().info(
						sModule,
						"Configured HTTP parameter regex: " + regex);
				getModuleFeedback().info(
						sModule,
						"Configured webservice regex: " + webServiceCheck);
				initialized = true;
			} else {
				getModuleFeedback().error(
						sModule,
						"Extension webserviceparameter or SessionParameterSearchExpression are not configured in the IntroscopeAgent.profile");
				getModuleFeedback().error(
						sModule,
						"Configuration Errror - Skipping Operation detection");
			}
		}
	}
	private static String getRegex() {
		return regex;
	}
	private static void setRegex(String regex) {
		ActivityExtendedXiNodeTracer.regex = regex;
	}
	private static String getWebServiceCheck() {
		return webServiceCheck;
	}
	private static void setWebServiceCheck(String webServiceCheck) {
		ActivityExtendedXiNodeTracer.webServiceCheck = webServiceCheck;
	}
	private static final Module sModule = new Module("XiNode Parameter Extract");
	private boolean initialized;

	public void ITracer_startTrace( int tracerIndex, InvocationData id )
	{
		// Does nothing before initialization, or when the agent has no argument values for this
		// call.
		if( id.hasInvocationParametersAvailable() && initialized) {
			Object xiNode = id.getInvocationParameterAsObject(1);
			if(xiNode != null) {
				// Both configured strings are passed on unchanged. How they are matched against
				// the node is decided entirely by XiNodeInformationExtractor.
				HashMap<String, String> parametersMap = (HashMap) XiNodeInformationExtractor.getParameters(xiNode, getModuleFeedback(),getWebServiceCheck(), regex);
				// An empty result resets the container instead of storing an empty map. A
				// non-empty map is stored after an optional debug line showing the correlation id
				// and the parameters.
				if(parametersMap.isEmpty()) {	
					RequestParameterContainer.reset();
				} else {
					if (getModuleFeedback().isDebugEnabled()) {
						getModuleFeedback().debug(
								"Injecting in Thread Local - CorrelationID: " + getComponentTracer().getCrossProcessDataCache().getCorrelationID() + 
								"; Parameters: " + parametersMap);
					}
					RequestParameterContainer.set(parametersMap);
				}
			} 
		}
	}

	/**
	 * Not necessary to implement
	 */
	public void ITracer_finishTrace( int tracerIndex, InvocationData id )
	{
	}

	@Override
	public void doOnEndTrace(int arg0, IStackElement arg1,
			ITransactionElement arg2) {
		
	}

	@Override
	public void doOnStartTrace(int arg0, IStackElement arg1,
			ITransactionElement arg2) {
		
	}

	@Override
	protected void doOnAbortedTransactionEndTrace(int arg0, IStackElement arg1) {
		
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
