/*
 * Before an outgoing HTTP call, writes the current outgoing correlation ID into the request's
 * "headers" document under the key CorID, but only when HTTP correlation insertion is enabled.
 * IData and ValuesEmulator are reached by reflection through getClassInstance, which tries three
 * class loaders. ITracer_finishTrace does nothing. Any failure prints a stack trace, and the call
 * proceeds without the header.
 */
package com.dorratra.introscope.soa.wm65.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;

public class HttpOutgoingHeaderTracer extends ASingleInstanceTracerFactory {

	public HttpOutgoingHeaderTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {

		try
		{
			boolean isCorrelationHTTPInsertionEnabled = WMUtils.correlationHTTPInsertionEnabled();
			if(!isCorrelationHTTPInsertionEnabled)
			{
				WMUtils.getLogger().debug("START:HttpOutgoingHeaderTracer.correlationHTTPInsertionEnabled is false.");
				return;
			}

			// The first invocation parameter is taken as the request IData.
			Object objRequestIData = data.getInvocationParameterAsObject(0);

            Class clsIData = getClassInstance("com.wm.data.IData", data);
            Class clsValuesEmulator = getClassInstance("com.wm.data.ValuesEmulator", data);

            // If getClassInstance returned null for ValuesEmulator, this lookup throws and the
            // catch below skips the header.
            Method mthPutValuesEm = clsValuesEmulator.getMethod("put", clsIData, String.class, Object.class);
            Method mtGetValuesEm = clsValuesEmulator.getMethod("get", clsIData, String.class);

            // Reads the nested headers document; the CorID value is put into it, not into the
            // request itself.
            Object objHeaders = mtGetValuesEm.invoke(null, objRequestIData, "headers");
			String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
			mthPutValuesEm.invoke(null, objHeaders, "CorID", cacheCorrelationId);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	// Tries the context, the invocation object's and the default class loader in turn
	private Class getClassInstance(String className, InvocationData data)
	{
		Class clsIData = null;
		try {
			// Passing false loads the class without running its static initializers.
			clsIData = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
		}
		catch (Exception e)
		{
			try
			{
				clsIData = Class.forName(className, false, data.getInvocationObject().getClass().getClassLoader());
			}
			catch (Exception e1)
			{
				try
				{
					// The one-argument form uses this class's own loader and does initialize the
					// class.
					clsIData = Class.forName(className);
				}
				catch (Exception e2)
				{
				}
			}
		}

		// Null when all three loaders fail.
		return clsIData;
	}
}
