/*
 * Backend tracer variant that builds a minimal transaction element and records no called metrics.
 * The element-construction override passes the blame status, an empty map and nulls for most
 * optional slots. The two metric hooks are empty, so the base tracer's call sequence runs without
 * producing called or business metrics for this backend.
 */
package com.dorratra.soaextension.tibcobw.backend.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collections;

public class TibcoComplementaryBackendTracer extends BackendTracer
{
	public TibcoComplementaryBackendTracer(IAgent agent, AttributeListing parms, ProbeIdentification probeId, Object peTraceable)
	{
		super(agent, parms, probeId, peTraceable);
	}

	protected WilyTransactionElement constructTransactionElement(Object aTraceObject, String backendExitPointName, int aBackendType, boolean backendComponentProvided, ITransactionElement parentElement, IBlameTransactionElement parentExitElement, IBlameTransactionElement exitElement, ProbeInformation probeInfo)
	{

		// Always passes true in place of backendComponentProvided and Collections.emptyMap() for
		// the map slot. The exitElement and aBackendType arguments are not used.
		return new WilyTransactionElement(aTraceObject, backendExitPointName, getBlameStatus(), true, parentElement, parentExitElement, null, Collections.emptyMap(), null, null, null, null, null, probeInfo, false, false);
	}

	/**
	 * Empty override, so no called metrics are created for elements built by this tracer.
	 */
	protected void createCalledMetrics(int id, InvocationData idata, WilyTransactionElement bte, IBlameTransactionElement parentExitElement)
	{
	}

	/**
	 * Also empty, so no business-transaction metrics are recorded either.
	 */
	protected void createCalledBusinessMetrics(int id, InvocationData idata, WilyTransactionElement bte, IBizTrx trx)
	{
	}
}
