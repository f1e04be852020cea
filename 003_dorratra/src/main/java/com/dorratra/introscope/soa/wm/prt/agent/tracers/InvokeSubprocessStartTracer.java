/*
 * Registers a component named "WebMethods|<runtime class>|<method>" on the component tracer when
 * the probed method starts, and removes that same name when it finishes. On start it also resumes
 * correlation from a CorID found in the first argument's IData. The add and the remove build the
 * name from the same probe identification, so they always match.
 */
package com.dorratra.introscope.soa.wm.prt.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

/**
 * Class extracts correlation id from the IData passed as first argument of the traced invocation
 * and registers a component for the traced method while it runs.
 */
public class InvokeSubprocessStartTracer extends ASingleInstanceTracerFactory {

	public InvokeSubprocessStartTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		try {
			ProbeIdentification probId = data.getProbeInformation().getProbeIdentification();
			// For example, class com.x.Y with method run gives "WebMethods|com.x.Y|run", the same
			// string added in startTrace.
			String componentName = "WebMethods" + "|" + probId.getRuntimePackageAndClassName() + "|" + probId.getProbeMethodName();
			this.getComponentTracer().removeComponent(componentName);
		} catch (Exception e) {
			WMUtils.getLogger().debug(e);
		}
	}

	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		try {		
			ProbeIdentification probId = data.getProbeInformation().getProbeIdentification();
			String componentName = "WebMethods" + "|" + probId.getRuntimePackageAndClassName() + "|" + probId.getProbeMethodName();
			// The component is added before the correlation lookup, so it stays registered even if
			// that lookup throws.
			this.getComponentTracer().addComponent(componentName);
		
			Object objRequestIData = data.getInvocationParameterAsObject(0);
			// Both classes are loaded through the thread's context class loader without
			// initializing them. If they are not visible to that loader, ClassNotFoundException is
			// caught below.
			Class clsIData = Class.forName("com.wm.data.IData", false, Thread.currentThread().getContextClassLoader());
			Class clsValuesEmulator = Class.forName("com.wm.data.ValuesEmulator", false, Thread.currentThread().getContextClassLoader());
			Method mtGetValuesEm = clsValuesEmulator.getMethod("get", new Class[] { clsIData, String.class });
			// get is invoked with a null receiver, which requires it to be a static method of
			// ValuesEmulator.
			Object objCorIdFound = mtGetValuesEm.invoke(null, new Object[] { objRequestIData, "CorID" });
			WMUtils.getLogger().debug("InvokeSubprocessStartTracer.objCorIdFound;" + objCorIdFound);
			if (objCorIdFound != null) {
				new CorrelationId(objCorIdFound.toString(), true);
			}
		} catch (Exception e) {
			// Failures are logged only at debug level and are otherwise silent, so the traced call
			// continues.
			WMUtils.getLogger().debug(e);

		}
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
