/*
 * Sets a "CorID" request header on an outgoing HTTP call when the traced method finishes, unless
 * correlation insertion over HTTP is disabled in WMUtils. The traced object itself is taken as the
 * HTTP context. The current outgoing correlation ID is computed, and setRequestHeader is then
 * invoked on the context reflectively. The cached cross-process correlation ID is logged before
 * and after the ID is computed, so the debug output shows both next to the value that is sent.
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
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class HttpOutgoingHeaderTracer extends ASingleInstanceTracerFactoryHC
{

	/**
	 * Closes the bracket that each debug line opens after the thread ID. For a thread with ID 12
	 * named main, a line reads "...threadID:12[main]CorId:" followed by the ID.
	 * HttpUrlConnectionTracer reuses this constant.
	 */
	public static final String COR_ID = "]CorId:";

	// ******************************************************************************

	public HttpOutgoingHeaderTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	// ******************************************************************************

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			// When insertion is disabled, the method returns before touching the invocation data,
			// so no header is set.
			if (!WMUtils.correlationHTTPInsertionEnabled())
			{
				WMUtils.getLogger().debug(
						"START:HttpOutgoingHeaderTracer.correlationHTTPInsertionEnabled is false.");
				return;				
			}	
			
			// The traced instance is the object that receives the header, not a parameter or the
			// return value.
			Object objHttpContext = data.getInvocationObject();			

			WMUtils.getLogger().debug(
					"HttpOutbound.START.threadID:" + Thread.currentThread().getId() + "[" + Thread.currentThread().getName() + HttpOutgoingHeaderTracer.COR_ID
							+ getComponentTracer().getCrossProcessDataCache().getCorrelationID());

			String strCorrelationId = new CorrelationId().getCurrentOutgoingCorrelationIdStrippedForHeader();
			
			WMUtils.getLogger().debug(
					"HttpOutgoingHeaderTracer.threadID:" + Thread.currentThread().getId() + "[" + Thread.currentThread().getName() + HttpOutgoingHeaderTracer.COR_ID
							+ strCorrelationId);

			WMUtils.getLogger().debug(
					"HttpOutbound.END.threadID:" + Thread.currentThread().getId() + "[" + Thread.currentThread().getName() + HttpOutgoingHeaderTracer.COR_ID
							+ getComponentTracer().getCrossProcessDataCache().getCorrelationID());

			ReflectionUtils.invokeMethodOnObject(objHttpContext, "setRequestHeader", new Class[] { String.class, String.class }, new Object[] { "CorID", strCorrelationId });

		} catch (Exception e)
		{
			// Failures are logged and swallowed, so a missing setRequestHeader method or any other
			// Exception never reaches the traced call.
			WMUtils.getLogger().error(e.getMessage());
			WMUtils.getLogger().debug(e);
		}
	}

	// ******************************************************************************

	public void ITracer_startTrace(int tracerIndex, InvocationData data)
	{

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
