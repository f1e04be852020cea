/*
 * At the start of each traced call, the second invocation parameter is passed to
 * XiNodeInformationExtractor together with two expressions read from the agent properties. The
 * resulting map is stored in RequestParameterContainer, or the container is reset when the map is
 * empty. When either property is missing, the tracer stays uninitialized and extracts nothing.
 * ITracer_finishTrace and the transaction hooks do nothing.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.soaextension.tibcobw.transport.RequestParameterContainer;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

public class ActivityExtendedXiNodeTracer extends ASingleInstanceTracerFactoryHC {


    /**
     * These expressions are static, so each new instance that initializes rereads the properties
     * and overwrites the values seen by all instances.
     */
    private static String regex;
    private static String webservice_check;
    private static final String PROPERTY_WEBSERVICES_AMADEUS_COM = "tibco.regex.webserviceparameter";
    private static final String TIBCO_REGEX_SESSION_PARAMETER_SEARCH_EXPRESSION = "tibco.regex.SessionParameterSearchExpression";
	private static final Module sModule = new Module("XiNode Parameter Extract");
	/**
	 * The flag is per instance, so every tracer created runs the property lookup once in its
	 * constructor.
	 */
	private boolean initialized;
	
    public ActivityExtendedXiNodeTracer(IAgent agent, AttributeListing attList, ProbeIdentification probeInfo,
			Object traceTarget) {
		super(agent, attList, probeInfo, traceTarget);
		initialize(agent);
	}
    
    /**
     * Once initialized, later calls do nothing. If either property is absent, two errors are
     * logged and the flag stays false, so a later call retries the lookup.
     */
    public void initialize(IAgent agent) {
    	if (!initialized) {
	    regex = agent.IAgent_getIndexedProperties().getProperty(TIBCO_REGEX_SESSION_PARAMETER_SEARCH_EXPRESSION);
	    webservice_check = agent.IAgent_getIndexedProperties().getProperty(PROPERTY_WEBSERVICES_AMADEUS_COM);
	    if (regex == null || webservice_check == null) {
	      getModuleFeedback().error(sModule, "Extension webserviceparameter or SessionParameterSearchExpression are not configured in the IntroscopeAgent.profile");
	      getModuleFeedback().error(sModule, "Configuration Errror - Skipping Operation detection");
	    } else {
	      getModuleFeedback().info(sModule, "Configured HTTP parameter regex: " + regex);
	      getModuleFeedback().info(sModule, "Configured webservice regex: " + webservice_check);
	      initialized = true;
	    }
    	}
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invData)
    {
    	// Both conditions must hold. An uninitialized tracer leaves RequestParameterContainer
    	// untouched, as does a null second parameter below.
    	if (invData.hasInvocationParametersAvailable() && initialized) {
    		Object XiNodeDataObject = invData.getInvocationParameterAsObject(1);
    		if (XiNodeDataObject != null) {
    		    HashMap<String,String> parameters = XiNodeInformationExtractor.getParameters(XiNodeDataObject, getModuleFeedback(), webservice_check, regex);
    		    // An empty result resets the container instead of leaving parameters stored by an
    		    // earlier call in place.
    		    if (parameters.isEmpty()) {
    		        RequestParameterContainer.reset();
    		    } else {
    		        // The check avoids building the correlation ID and map string unless debug
    		        // output is enabled.
    		        if (getModuleFeedback().isDebugEnabled()) {
    		          getModuleFeedback().debug("Injecting in Thread Local - CorrelationID: " + getComponentTracer().getCrossProcessDataCache().getCorrelationID() + "; Parameters: " + parameters);
    		        }
    	            RequestParameterContainer.set(parameters);
    		    }
    		}
    	}
    }

	public void ITracer_finishTrace(int tracerIndex, InvocationData invData) {
	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement stackElement)
	{
	}
	
	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
	{
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
	{
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
