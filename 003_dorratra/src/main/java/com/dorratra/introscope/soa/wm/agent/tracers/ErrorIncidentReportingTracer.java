/*
 * Counts each traced invocation that ends with an exception by adding one incident to a long
 * interval counter metric named from the invocation. While that counter is updated, the formatted
 * resource name is registered as a component with the agent's component tracer; startTrace does
 * nothing.
 */
package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class ErrorIncidentReportingTracer extends ASingleMetricTracerFactory
{

	public ErrorIncidentReportingTracer(IAgent agent, AttributeListing listing,
			ProbeIdentification classfileidentification, Object obj)
	{
		super(agent, listing, classfileidentification, obj);
	}

	/**
	 * Returns null, since finishTrace fetches its counter by name from the data accumulator
	 * factory.
	 */
	protected IDataAccumulator createDataAccumulator(String s)
	{
		return null;
	}
	
	public void ITracer_startTrace(int i, InvocationData invocationdata)
	{
		
	}
	
	public void ITracer_finishTrace(int i, InvocationData invocationdata)
	{
		try 
		{
			if(invocationdata.hasInvocationThrownException())
			{
				String metricName =  formatParameterizedName(invocationdata);
				WMUtils.getLogger().debug("Reporting Error at "+metricName+" for the Cause"+invocationdata.getInvocationThrownException().getMessage());
				String resourceName = formatParameterizedResource(invocationdata);
				getAgent().IAgent_getComponentTracer().addComponent(resourceName);
				try
				{
					getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(metricName)
							.ILongIntervalCounterDataAccumulator_addSingleIncident();
				} finally
				{
					// Removal sits in finally so the component added above is taken off even when
					// fetching or incrementing the counter throws.
					getAgent().IAgent_getComponentTracer().removeComponent(resourceName);
				}
			}
		} catch (Exception ex)
		{
			// Any failure, including one while formatting names, is logged only at debug with its
			// message and is not passed back to the traced method.
			WMUtils.getLogger().debug(ex.getMessage());
		}
	}
}
