/*
 * Blame-point tracer for web-service calls built on the hc2 base class. Start registers this
 * object as the invocation's parameter callback, sets the component name and starts the
 * blame-point trace. The namespace, service name and operation name are not pushed at start. The
 * callback writes them into the map it is handed.
 */
package com.dorratra.soaextension.tibcobw.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

public class WebServicesBlamePointTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	public WebServicesBlamePointTracer(IAgent agent,
			AttributeListing attributeListing, ProbeIdentification probeIdent,
			Object object) {
		super(agent, attributeListing, probeIdent, object);
	}

	@Override
	public void ITracer_startTrace(int iTraceIdentification, InvocationData invocationData) {
		// The callback is registered before doStartBlamePointTrace, so it is already in place when
		// the trace starts.
		invocationData.setParameterCallback(this);
		
		String componentName = getComponentName(invocationData);
		invocationData.setComponentNameAt(componentName, iTraceIdentification);
		
		doStartBlamePointTrace(iTraceIdentification, invocationData);
	}

	/**
	 * Reads three values from the invocation data under fixed keys; the operation name falls back
	 * to the probed method's name when absent or empty. Each non-null, non-empty value is put
	 * under servicename, namespace or operationname, replacing any entry the map already holds
	 * under that key.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData invocationData, Map map) {
		String namespace = (String) invocationData.get("com.dorratra.soaextension.tibcobw.NamespaceKey");
		String servicename = (String) invocationData.get("com.dorratra.soaextension.tibcobw.ServiceNameKey");
		String operationname = (String) invocationData.get("com.dorratra.soaextension.tibcobw.OperationNameKey");
		if (operationname == null || operationname.length() == 0){
			operationname = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
		}
		
		if (TibcoBWUtils.getLogger().isDebugEnabled()){
			TibcoBWUtils.getLogger().debug("WebServicesBlamePointTracer " + "namespace: " + namespace + " servicename:" + servicename + " operationname" + operationname);
		} 
		if (servicename != null && servicename.length() > 0){
			map.put("servicename", servicename);
		}
		if (namespace != null && namespace.length() > 0){
			map.put("namespace", namespace);
		}
		if (operationname != null && operationname.length() > 0){
			map.put("operationname", operationname);
		}
	}

	/**
	 * Returns the same fixed bit value for every instance.
	 */
	protected long getFilterEnablerBit() {
		return 8L;
	}
}
