/*
 * Blame-point tracer for tasks that can skip its own metrics: when the "showMetric" parameter is
 * true it defers to BlamePointTracer, otherwise it only maintains the blame stack. Start records
 * the component name at the tracer index and pushes it onto the stack. Finish reads the name back
 * from the same index and pops it, so both calls must use the same index.
 */
package com.dorratra.soaextension.tibcobw.Tasks.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class TaskBlamePointTracer extends BlamePointTracer {

	private boolean showMetric = false;
    public TaskBlamePointTracer(IAgent agent, AttributeListing parameters,
            ProbeIdentification probeId, Object sampleTracedObject) {
        super(agent, parameters, probeId, sampleTracedObject);
    }
    
    @Override
    public void ITracer_startTrace(int i, InvocationData invocationdata) {
		// The parameter is re-read on every call; when it is absent, the field keeps whatever
		// value an earlier call set, starting from false.
		String param = getParameter("showMetric");
		if (param != null) {
			showMetric = Boolean.parseBoolean(param);
		}
    	if (showMetric){
    		super.ITracer_startTrace(i, invocationdata);
    	}
    	else{
            String component = getComponentName(invocationdata);            
            invocationdata.setComponentNameAt(component, i);
            addComponentToBlameStack(component, invocationdata);            
    	}
    }
    
    @Override
    public void ITracer_finishTrace(int i, InvocationData invocationdata) {
		String param = getParameter("showMetric");
		if (param != null) {
			showMetric = Boolean.parseBoolean(param);
		}
    	if (showMetric){
    		super.ITracer_finishTrace(i, invocationdata);
    	}
    	else{
	        String component = invocationdata.getComponentNameAt(i);
	        removeComponentFromBlameStack(component, invocationdata);
    	}
    }  
     
}
