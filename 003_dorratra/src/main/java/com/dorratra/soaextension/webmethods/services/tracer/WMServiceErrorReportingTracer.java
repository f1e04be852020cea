/*
 * Counts webMethods service calls that end by throwing, one incident per call under the formatted
 * metric name. Only the finish hook does work and checks the invocation object against
 * ServiceFilter; unlike the other error tracers, it neither tracks components nor flags error
 * snapshots.
 */
package com.dorratra.soaextension.webmethods.services.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class WMServiceErrorReportingTracer extends ASingleMetricTracerFactory 
{
	public WMServiceErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
            super(agent, parameters, probe, sampleTracedObject);
    }

    //-----------------------------------
    // INativeTracer interface methods
    //-----------------------------------

    public final void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
    }

    //-----------------------------------
    // Invocation interface methods
    //-----------------------------------

    protected final IDataAccumulator createDataAccumulator(String formattedMetricName)
    {
            // No accumulator is created here; the counter comes from the factory in finishTrace.
            return null;
    }

    public final void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
            try
            {
                    // Checking to see if this service is interesting
                    Object invObj = data.getInvocationObject();
                    // The ServiceFilter check runs before the thrown-exception test, so every
                    // finished call with an invocation object stores a filter answer in the cache,
                    // even when nothing was thrown.
                    if ((invObj != null) && (ServiceFilter.isServiceInteresting(invObj.toString(), null) && data.hasInvocationThrownException()))
                    {
                            String name = formatParameterizedName(data);
                            getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
                    }
            }
            catch (ESEException e) 
            {
                    // An ESEException from the counter lookup becomes an assertion failure; any
                    // other failure goes to WMUtils.handleError.
                    Assertion.wilyFail("Metric type conflict" + e.getMessage());
            }
            catch (Throwable bomb)
            {
                    WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);
            }
    }

}
