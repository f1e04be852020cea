/*
 * Variant of the task blame-point tracer for the hc2 transaction model; the "showMetric" parameter
 * is read once at construction. When it is true, transaction elements come from the superclass;
 * otherwise constructTransactionElement builds one directly.
 */
package com.dorratra.soaextension.tibcobw.Tasks.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collections;

public class TaskBlamePointTracer extends BlamePointTracer {

	private boolean showMetric = false;
	
	public TaskBlamePointTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probeIdentification,
			Object sampleTracedObject) {
		super(agent, parameters, probeIdentification, sampleTracedObject);
		String param = getParameter("showMetric");
		if (param != null) {
			showMetric = Boolean.parseBoolean(param);
		}	
	}
	@Override
	protected WilyTransactionElement constructTransactionElement(
		    Object key, 
		    final String componentName, 
		    final int blameStatus, 
		    final boolean isStartTrace, 
		    final ITransactionElement parent,
		    final IBlameTransactionElement previous,
		    final IBlameTransactionElement start,
		    ProbeInformation pi) {
		if(showMetric){
			return super.constructTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous, start, pi);
		}		
		// This path ignores the blameStatus, isStartTrace and start arguments, using the tracer's
		// own getBlameStatus(), a fixed true and null instead, with an empty map and null for the
		// other optional slots.
		return new WilyTransactionElement(key, componentName, getBlameStatus(), true, parent, previous, null, Collections.EMPTY_MAP, null, null, null, null, null, pi, false, false);
	}
	
}
