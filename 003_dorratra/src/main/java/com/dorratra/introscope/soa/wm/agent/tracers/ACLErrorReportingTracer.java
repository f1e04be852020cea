package com.dorratra.introscope.soa.wm.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class ACLErrorReportingTracer extends ASingleMetricTracerFactory
{
	/**
	 * This tracer reports the exceptions thrown by the traced method
	 * as errors and counts them in a metric.
	 * 
	 * @param agent
	 * @param listing
	 * @param classfileidentification
	 * @param obj
	 */
	public ACLErrorReportingTracer(IAgent agent, AttributeListing listing,
			ProbeIdentification classfileidentification, Object obj)
	{
		super(agent, listing, classfileidentification, obj);
	}
	
	/**
	 * Returns null; finishTrace gets its counter by name from the data accumulator factory
	 * instead.
	 */
	protected IDataAccumulator createDataAccumulator(String s)
	{
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#finishTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public final void ITracer_finishTrace(int i, InvocationData invocationdata)
	{
		try
		{
			// Invocations that return normally are ignored.
			if(invocationdata.hasInvocationThrownException())
			{
				String resourceName = formatParameterizedResource(invocationdata);
				// The resource stays added while the error is flagged and counted, and is removed
				// at the end of this branch.
				getAgent().IAgent_getComponentTracer().addComponent(resourceName);
			
				//Get the Exception Message to be logged in the error message
                Throwable throwable =  invocationdata.getInvocationThrownException();
                // Example: parameter 1 "a:b" and an IllegalStateException with message "bad" give
                // "a:b: java.lang.IllegalStateException: bad". A null message appears as "null".
                String errorMessage = invocationdata.getInvocationParameterAsObject(1) + ": " + throwable.getClass().getName() + ": " + throwable.getMessage();

				//Flag Error. This flag decides whether the error is recorded or not
				boolean recordError = ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
				
				// The boundary error is noted and the counter incremented only when the error
				// snapshot feature accepts the error.
				if( recordError )
				{
					try 
					{
						getAgent().IAgent_getComponentTracer().noteBoundaryError();
						
						String metricName =  formatParameterizedName(invocationdata);
						getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(metricName)
								.ILongIntervalCounterDataAccumulator_addSingleIncident();
					} catch (ESEException e) 
					{
						Assertion.wilyFail("Metric type conflict");
					}
				}
				getAgent().IAgent_getComponentTracer().removeComponent(resourceName);
			}
		}
		catch (Throwable trowable)
		{
			// Any throwable is logged and absorbed, so tracer failures never reach the traced
			// method.
			WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", trowable);
		}
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.agent.trace.ITracer#startTrace(int, com.dorratra.introscope.agent.trace.InvocationData)
	 */
	public void ITracer_startTrace(int i, InvocationData invocationdata)
	{
		
	}
}
