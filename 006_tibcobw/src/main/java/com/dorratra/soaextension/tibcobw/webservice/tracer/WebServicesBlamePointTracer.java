/*
 * Blame point tracer that sets the component name for its tracer index and registers itself as the
 * invocation's parameter callback before starting the blame point trace. When parameters are
 * collected, it adds servicename, namespace and operationname from the invocation data, skipping
 * any null or empty value. The operation name falls back to the probed method's name.
 */
package com.dorratra.soaextension.tibcobw.webservice.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class WebServicesBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	public WebServicesBlamePointTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object object) {
		super(agent, attributeListing, probeIdentification, object);
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData traces) {
		// Registering this instance makes IInvocationDataParameterCallback_addParameters below the
		// source of this invocation's extra parameters.
		traces.setParameterCallback(this);
	
		String component = getComponentName(traces);
		traces.setComponentNameAt(component, tracerIndex);
		
	    
		this.doStartBlamePointTrace(tracerIndex, traces);
	}

	protected long getFilterEnablerBit() {
		return 8L;
	}

	public void IInvocationDataParameterCallback_addParameters(InvocationData	 data, Map map) {
		String namespace = (String)data.get("com.dorratra.soaextension.tibcobw.NamespaceKey");
		String servicename = (String)data.get("com.dorratra.soaextension.tibcobw.ServiceNameKey");

		// fall back to the probed method name when no operation name was recorded
		String operationname = (String)data.get("com.dorratra.soaextension.tibcobw.OperationNameKey");
		// For example, with no stored operation name, a probe on method invoke gives operationname
		// "invoke".
		if( operationname == null || operationname.length() == 0) operationname = data.getProbeInformation().getProbeIdentification().getProbeMethodName(); 
		
		if(TibcoBWUtils.getLogger().isDebugEnabled()) {
	    	TibcoBWUtils.getLogger().debug("WebServicesBlamePointTracer namespace: "+namespace +" servicename:" + servicename + " operationname" +operationname);
	    }
		// Only non-empty values reach the map, so a missing or empty service name or namespace
		// adds no key at all.
		if(servicename != null && servicename.length() > 0)
			map.put("servicename", servicename);
		
		if(namespace != null && namespace.length() > 0)
			map.put("namespace", namespace);
			
		if(operationname != null && operationname.length() > 0)
			map.put("operationname",operationname );
	}
}
