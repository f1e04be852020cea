/*
 * Adds a correlation ID to outgoing dispatcher messages after the traced method returns. The
 * returned message object and the service name in parameter 1 are read from the invocation data.
 * For any service other than the process-transition dispatch, the message's data is fetched
 * through a reflective getData call and its "_env" envelope is looked up. putCorId then writes a
 * "CorID" entry into that envelope. Nothing is changed when the service name, the returned message
 * or the envelope is null.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionUtils;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;

public class AddCorIDHeaderDispatcherMessageTracer extends ASingleInstanceTracerFactoryHC
{

	// ******************************************************************************

	public AddCorIDHeaderDispatcherMessageTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	// ******************************************************************************

	public void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		try
		{
			// The work happens at finish because the message only exists as the return value of
			// the traced call.
			Object objDispatcherMessage = data.getInvocationReturnValueAsObject();
			
			Object objNSname = data.getInvocationParameterAsObject(1);
			
			// Process transition dispatches are skipped; the CorID is only added for other services.
			if (objNSname!= null && !objNSname.equals("wm.prt.dispatch:ProcessTransitionVol") && objDispatcherMessage != null)
			{
				// The empty class and argument arrays select the no-argument getData method.
				Object objMessageIData = ReflectionUtils.invokeMethodOnObject(objDispatcherMessage, "getData", KConstants.EMPTY_CLASS_ARRAY, KConstants.EMPTY_OBJECT_ARRAY);

				Object objEnv = WMUtils.invokeGetOnValuesEmulator(new Object[] { objMessageIData, "_env" });
				// objEnv will be value envelope object
				if (objEnv != null)
				{
					putCorId(objEnv);
				}
			}
	
		} catch (Exception e)
		{
			// Any Exception from the reflective calls is logged, with the message at error level
			// and the full exception at debug level, and then swallowed so the traced method still
			// returns its message.
			WMUtils.getLogger().error(e.getMessage());
			WMUtils.getLogger().debug(e);
		}
	}

	protected void putCorId(Object objEnv) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ReflectionLookupException,
			AgentNotAvailableException
	{
		// This uses getOutgoingCorrelationIdStrippedForHeader, while the HTTP tracers call the
		// getCurrent variant.
		String cacheCorrelationId = new CorrelationId().getOutgoingCorrelationIdStrippedForHeader();
		// The three type names give the parameter types of the put to look up. They match the
		// three arguments in order: the envelope as IData, the key "CorID" as String and the ID as
		// the Object value.
		WMUtils.invokePutOnValuesEmulator(new String[] { "com.wm.data.IData", "java.lang.String", "java.lang.Object" }, new Object[] { objEnv, "CorID", cacheCorrelationId });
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
