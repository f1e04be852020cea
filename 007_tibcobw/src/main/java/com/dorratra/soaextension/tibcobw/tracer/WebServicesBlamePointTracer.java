/*
 * On start, names the component for a web-service call and copies up to three values from the
 * invocation data onto the component tracer as extra parameters: namespace, service name and
 * operation name. It then starts the blame-point trace with that component name. Missing or empty
 * values are skipped, and the operation name falls back to the probed method's name.
 */
package com.dorratra.soaextension.tibcobw.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

public class WebServicesBlamePointTracer extends BlamePointTracer {

	public WebServicesBlamePointTracer(IAgent agent,
			AttributeListing attributeListing, ProbeIdentification probeIdent,
			Object object) {
		super(agent, attributeListing, probeIdent, object);
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// The name is set on the invocation data first and then passed to doStartBlamePointTrace,
		// so both use the same value.
		String componentName = getComponentName(data);
		data.setComponentNameAt(componentName, tracerIndex);
		
		String namespace = (String) data.get("com.dorratra.soaextension.tibcobw.NamespaceKey");
		String servicename = (String) data.get("com.dorratra.soaextension.tibcobw.ServiceNameKey");
		String operationname = (String) data.get("com.dorratra.soaextension.tibcobw.OperationNameKey");
		// An absent or empty stored operation name is replaced by the probe's method name. For a
		// probe on a method named invoke, operationname becomes invoke.
		if (operationname == null || operationname.length() == 0){
			operationname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
		}
		if (TibcoBWUtils.getLogger().isDebugEnabled()){
			TibcoBWUtils.getLogger().debug("WebServicesBlamePointTracer " + "namespace: " + namespace + " servicename:" + servicename + " operationname" + operationname);
		} 
		// Each parameter is added only when it is non-null and non-empty, so a missing value adds
		// no entry at all.
		if (servicename != null && servicename.length() > 0){
			getComponentTracer().addExtraParameter("servicename", servicename);
		}
		if (namespace != null && namespace.length() > 0){
			getComponentTracer().addExtraParameter("namespace", namespace);
		}
		if (operationname != null && operationname.length() > 0){
			getComponentTracer().addExtraParameter("operationname", operationname);
		}
		
		doStartBlamePointTrace(tracerIndex, data, componentName);
	}
	

}
