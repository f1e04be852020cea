/*
 * Tracer factory whose only effect is to set a process-wide flag when an instrumented method
 * starts. startTrace logs at debug level and sets the static isTibcoEnv to true. Every other
 * lifecycle hook is empty, reentrancy is reported as none, and the factory never reports itself as
 * shut off. Other code can therefore read isTibcoEnv to learn whether this probe has fired at
 * least once.
 */
package com.dorratra.soaextension.tibcobw.bootstrap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ASingleInstanceTracerFactoryHC;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

public class BootstrapTracer extends ASingleInstanceTracerFactoryHC
{
	/**
	 * Static and non-volatile. It starts false and this class only ever sets it to true, never
	 * back.
	 */
	public  static boolean isTibcoEnv = false;

	public BootstrapTracer(IAgent agt, AttributeListing atts, ProbeIdentification tmpProbeId, Object instrObject)
	{
		super(agt, atts, tmpProbeId, instrObject);
	}

	public void doOnStartTrace(int index, IStackElement stackel, ITransactionElement txn)
	{
	}

	public void doOnEndTrace(int index, IStackElement stackel, ITransactionElement txn)
	{
	}

	protected void doOnAbortedTransactionEndTrace(int index, IStackElement stackel)
	{
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

	public void ITracer_finishTrace(int index, InvocationData idata)
	{
	}

	public void ITracer_startTrace(int index, InvocationData idata)
	{
		TibcoBWUtils.getLogger().debug("BootstrapTracer ITracer_startTrace");

		// Set on every start. Repeating the assignment changes nothing once the flag is true.
		isTibcoEnv = true;

	}

}
