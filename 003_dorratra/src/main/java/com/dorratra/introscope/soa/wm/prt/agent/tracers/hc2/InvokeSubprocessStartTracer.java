package com.dorratra.introscope.soa.wm.prt.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@link InvokeSubprocessStartTracer} performs the transaction trace work
 * for the various "public start" invoke subprocess related APIs
 */
public class InvokeSubprocessStartTracer extends BlamePointTracer {

	/**
	 * calling super constructor
	 */
	public InvokeSubprocessStartTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * calls the Super ITracer_finishTrace method
	 */
	@Override
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		// Exceptions from the superclass finish are logged at debug level and swallowed, so a
		// tracing failure never reaches the traced call.
		try {
			/*Invoke the super class finishTrace method */
			super.ITracer_finishTrace(tracerIndex, data);
		} catch (Exception ex) {
			WMUtils.getLogger().debug(ex);
		}
	}

	/**
	 * extracts the CorID from the IData passed as the first invocation
	 * parameter (using reflection) and creates a correlation id from it.
	 */
	@Override
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		// Any failure in this block skips doStartBlamePointTrace as well, so no blame point is
		// started for that call. Failures include a missing first parameter, webMethods classes
		// the context class loader cannot see, or a reflection error.
		try {
			/*Get the IData passed as the first parameter */
			Object objRequestIData = data.getInvocationParameterAsObject(0);

			/*Get the IData class, ValuesEmulator class and get()*/
			/*Get the CorId from the value emulator by passing in the IData object and CorID string */
			Class clsIData = Class.forName("com.wm.data.IData", false,
					Thread.currentThread().getContextClassLoader());
			// Classes are resolved by name through the thread's context class loader with
			// initialize=false, so the lookup runs no static initializers.
			Class clsValuesEmulator = Class.forName(
					"com.wm.data.ValuesEmulator", false, Thread
							.currentThread().getContextClassLoader());
			Method mtGetValuesEm = clsValuesEmulator.getMethod("get", clsIData,
					String.class);
			// get is invoked with a null receiver, so it must be a static method taking (IData,
			// String).
			Object objCorIdFound = mtGetValuesEm.invoke(null, objRequestIData,
					"CorID");

			WMUtils.getLogger().debug(
					"InvokeSubprocessStartTracer.objCorIdFound;" + objCorIdFound);

			// A null lookup result skips the correlation id step, but the blame point trace still
			// starts.
			if (objCorIdFound != null) {
				// The correlation id is built from the value's toString().
				new CorrelationId(objCorIdFound
						.toString(), true);
			}
			/*call the super classes doStartBlamePointTrace */
			super.doStartBlamePointTrace(tracerIndex, data);
		} catch (Exception ex) {
			WMUtils.getLogger().debug(ex);
		} 
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	/**
	 * builds the component name as WebMethods|package and class|method
	 */
	protected String getComponentName(final InvocationData data) {
		/*Assemble the componentName from the ProbeIdentification*/
		ProbeIdentification probId = data.getProbeInformation()
				.getProbeIdentification();
		// For example, runtime class pkg.Svc and method invoke give "WebMethods|pkg.Svc|invoke".
		String componentName = "WebMethods" + "|"
				+ probId.getRuntimePackageAndClassName() + "|"
				+ probId.getProbeMethodName();
		WMUtils.getLogger().debug("InvokeSubprocessStartTracer:componentName"+componentName);
		return componentName;
	}
	
	/**
	 * The blamePoint and firstChild arguments are ignored: the element is always a blame point,
	 * has no first child and gets an empty component parameter map.
	 */
	public WilyTransactionElement constructTransactionElement(
			Object key,
			String metricName,
			int blameStatus,
			boolean blamePoint,  
			ITransactionElement parent,
			IBlameTransactionElement predecessor, 
			IBlameTransactionElement firstChild,
			ProbeInformation probeInformation) {
		
		// A fresh map for each element, so component parameters are never shared between elements.
		Map componentParameters = new HashMap();
		WilyTransactionElement result = new WilyTransactionElement(
				key, 
				metricName, 
				blameStatus, 
				true, //blamePoint 
				parent, 
				predecessor, 
				null,
				componentParameters, //componentParameters 
				null,
				null,
				null,
				null,
				null,
				probeInformation, 
				true,
				true );

		return result;
	}

}
