/*
 * Traces the inbound side of a web service call by reading a field map from the request executor's
 * transport context through reflection and using it to annotate the trace. At each trace start the
 * lookup is registered as a parameter callback, so the map is added to the trace parameters later.
 * The map is also read at once to check for a correlation id and to copy the WSAP and operation
 * names into the invocation data. Session id and sequence number are saved, all four session keys
 * are removed from the map, the base backend tracer starts, and the saved values are then added as
 * extra parameters on the component tracer. The reflective getFieldMap Method is cached in a
 * static volatile field shared by every instance.
 */
package com.dorratra.soaextension.tibcobw.webservice.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.tibcobw.webservice.nameformatter.WebServiceNameHelper;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WebServiceConsumerTracer extends BackendTracer
{
  /**
   * Labels for the extra trace parameters; these differ from the field map keys below.
   */
  private static final String SEQUENCE_NUMBER_PARAM = "Sequence Number";
  private static final String SESSION_ID_PARAM = "Session ID";
  /**
   * Keys read from the transport context field map; all four are removed from the map before the
   * base trace starts.
   */
  public static final String OPT_NAME = "OptName";
  public static final String WSAP_NAME = "WSAPName";
  public static final String SEQUENCE_NUMBER = "SequenceNumber";
  public static final String SESSION_ID = "SessionID";
  /**
   * Empty argument and parameter-type arrays for the reflective no-argument getFieldMap lookup and
   * call.
   */
  private static final Object[] EMPTYOBJECTARRAY = new Object[0];
  private static final Class[] EMPTYCLASSARRAY = new Class[0];

  private static final String GET_FIELD_MAP = "getFieldMap";
  /**
   * Set on the first successful lookup and then reused for every later transport context; volatile
   * so other threads see the cached Method once it is set.
   */
  private static volatile Method getFieldMapMethod;

private static Method getGetFieldMapMethod() {
	return getFieldMapMethod;
}

private static void setGetFieldMapMethod(Method newGetFieldMapMethod) {
	getFieldMapMethod = newGetFieldMapMethod;
}

	private static Module sModule = new Module("Tibco WebService Consumer Tracer");
	private IModuleFeedbackChannel feedback;
	
	private static final WebServiceNameHelper webServiceNameHelper= new WebServiceNameHelper();

public WebServiceConsumerTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object object) {
	super(agent, attributeListing, probeIdentification, object);
	feedback = agent.IAgent_getModuleFeedback();
}
	

public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	// set parameter callback
	data.setParameterCallback(new IInvocationDataParameterCallback() {
		// Runs the lookup again when parameters are collected, so it reads the transport context
		// as it is at that time; a failed lookup adds nothing because the fallback map is empty.
		public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map params) {
			
			Map fieldMap = lookupMap(data);
			params.putAll(fieldMap);
		}
	} );
	
	// context info
	Map fieldMap = lookupMap(data);
	// A missing trace id only produces a warning; the trace still starts.
	String corId = (String)fieldMap.get("WilyTraceID");
	if (corId != null)
	{
		CorrelationId correlationID = new CorrelationId(corId);
	} 
	else
	{
		feedback.warn(sModule, "No correlation id found in inbound webservice request");
	}

	
	// session info
	String wsapName = "unset", optName = "unset";
	// When a key is absent, the name stays "unset" in the debug message and nothing is put into
	// the invocation data.
	if (fieldMap.containsKey(WSAP_NAME))
	{
		wsapName = (String) fieldMap.get(WSAP_NAME);
		data.put(WSAP_NAME, fieldMap.get(WSAP_NAME));
	}
	if (fieldMap.containsKey(OPT_NAME))
	{
		optName = (String) fieldMap.get(OPT_NAME);
		data.put(OPT_NAME, fieldMap.get(OPT_NAME));
	}
	if (getModuleFeedback().isDebugEnabled())
		getModuleFeedback().debug("Reading in new Thread - CorrelationID: " + getComponentTracer().getCrossProcessDataCache().getCorrelationID() +
									 "; wsapName: " + wsapName + "; optName: " + optName);

	// session id and sequence number
	String sessionID = (String) fieldMap.get(SESSION_ID);
	String sequenceNumber = (String) fieldMap.get(SEQUENCE_NUMBER);
	// Session id and sequence number are read before these removals, because afterwards the map no
	// longer holds them.
	fieldMap.remove(WSAP_NAME);
	fieldMap.remove(SEQUENCE_NUMBER);
	fieldMap.remove(SESSION_ID);
	fieldMap.remove(OPT_NAME);
	
	
	super.ITracer_startTrace(tracerIndex, data);
	
	// The extra parameters are added only after the base start, and null values are passed through
	// unchanged.
	getComponentTracer().addExtraParameter(SESSION_ID_PARAM, sessionID);
	getComponentTracer().addExtraParameter(SEQUENCE_NUMBER_PARAM, sequenceNumber);


}



/**
 * Returns the transport context's field map, or a new empty HashMap when the context is null or
 * any reflective step throws; exceptions are reported to module feedback rather than rethrown.
 */
private Map lookupMap(InvocationData data) {
	// for this to work we need to extract the RequestExecutor from the symbol
	try
	{
		Object requestExecutor = data.getInvocationObject();
		Object transportContext = webServiceNameHelper.analyzeTransportContext(requestExecutor, feedback);
		if (transportContext != null)
		{
			// The Method is taken from the class of the first context seen. Two threads may both
			// find it null and look it up; whichever writes last is the one kept.
			if (getGetFieldMapMethod() == null)
			{
				Method method = transportContext.getClass().getMethod(GET_FIELD_MAP, EMPTYCLASSARRAY);
				method.setAccessible(true);
				setGetFieldMapMethod(method);
			}
			feedback.debug(sModule,"LookupMap returned " + transportContext + " field is " + getFieldMapMethod);
			return (Map) getFieldMapMethod.invoke(transportContext, EMPTYOBJECTARRAY);
		}
	}
	catch(Exception e)
	{
		feedback.error(e);
		feedback.error(sModule, "Error with code injection - Version change???");
	}
	return new HashMap();
}
}
