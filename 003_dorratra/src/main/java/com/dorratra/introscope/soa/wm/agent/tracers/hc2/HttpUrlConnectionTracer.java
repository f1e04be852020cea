/*
 * Adds a "CorID" request property to URL connections opened for services that pass the service
 * filter. On entry, startTrace derives a service name from the URL parameter. If the filter
 * rejects that name, startTrace marks the invocation data with "is-excluded-service" = "Y". On
 * exit, finishTrace returns early for marked calls. Otherwise it sets the current outgoing
 * correlation ID on the returned connection through a reflective setRequestProperty call.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.net.URL;

public class HttpUrlConnectionTracer extends ASingleInstanceTracerFactoryHC
{

	// ******************************************************************************

	public HttpUrlConnectionTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	// ******************************************************************************

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			// The flag written by startTrace is the only link between the two calls. Any unmarked
			// call gets the header, including one whose name parsing failed.
			Object objIsExcludedService = data.get("is-excluded-service");
			if(objIsExcludedService!=null && objIsExcludedService.equals("Y"))	
			{
				return;
			}

			// The connection exists only as the return value, which is why the property is set at
			// finish rather than at start.
			Object objUrlConnection = data.getInvocationReturnValueAsObject();
			
			WMUtils.getLogger().debug(
					"START:HttpUrlConnectionTracer.threadID:" + Thread.currentThread().getId() + "[" + Thread.currentThread().getName() + HttpOutgoingHeaderTracer.COR_ID
							+ getComponentTracer().getCrossProcessDataCache().getCorrelationID());

			String strCorrelationId = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
			
			
			WMUtils.getLogger().debug(
					"END:HttpUrlConnectionTracer.threadID:" + Thread.currentThread().getId() + "[" + Thread.currentThread().getName() + HttpOutgoingHeaderTracer.COR_ID
							+ getComponentTracer().getCrossProcessDataCache().getCorrelationID());

			ReflectionUtils.invokeMethodOnObject(objUrlConnection, "setRequestProperty", new Class[] { String.class, String.class }, new Object[] { "CorID", strCorrelationId });

		} catch (Exception e)
		{
			WMUtils.getLogger().error(e.getMessage());
			WMUtils.getLogger().debug(e);
		}
	}

	// ******************************************************************************

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			// A null URL or a non-URL parameter throws here. The exception is caught below and the
			// call is treated as not excluded.
			URL httpUrl = (URL) data.getInvocationParameterAsObject(0);
			String name = httpUrl.getPath();
			int lastIndex = name.lastIndexOf("/");		
			String serviceLastName = name.substring(lastIndex+1, name.length());
			
			// With the path "/a/folder/svc", serviceLastName is "svc", serviceName1 is
			// "/a/folder", and the name built below is "folder:svc". A path with no slash gives
			// lastIndex -1, and substring(0, -1) then throws.
			String serviceName1 = name.substring(0, lastIndex);
			// Service name is built as "<last folder>:<last path segment>"
			lastIndex = serviceName1.lastIndexOf("/");
			String strServiceName = serviceName1.substring(lastIndex+1, serviceName1.length()) +":"+ serviceLastName;
			
			if (!ServiceFilter.isServiceInteresting(strServiceName, null))
			{
				data.put("is-excluded-service", "Y");
				data.put("excluded-service-name", strServiceName);
				return;
			}		

		} catch (Exception e)
		{
			// Errors here are only printed to standard error, not to the WMUtils logger that
			// finishTrace uses.
			e.printStackTrace();
		}
		
	}

	// ******************************************************************************

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data)
	{
	}

	public void doOnStartTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
	{
		
	}

	public void doOnEndTrace(int tracerIndex, IStackElement stackElement, ITransactionElement transactionElement)
	{
		
	}

}
