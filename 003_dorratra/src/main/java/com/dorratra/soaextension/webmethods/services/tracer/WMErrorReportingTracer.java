/*
 * Records access-denied outcomes of a traced webMethods call that returns a Boolean. Start
 * registers the call as the current component with the agent's component tracer. Finish reads the
 * return value, and when it is false it flags an error snapshot; if that is accepted, it notes a
 * boundary error and counts one incident under the formatted metric name. Finish then removes the
 * component it formatted, even when the checks throw. Unlike the other tracers here, no
 * ServiceFilter check is made.
 */
package com.dorratra.soaextension.webmethods.services.tracer;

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

public class WMErrorReportingTracer extends ASingleMetricTracerFactory 
{
	
    public WMErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
    {
            super(agent, parameters, probe, sampleTracedObject);
    }

    protected IDataAccumulator createDataAccumulator(String formattedMetricName)
    {
            // No accumulator is created here; incidents go to a counter fetched from the factory
            // in finishTrace.
            return null;
    }

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
            try
            {
                   // The formatted resource is the component key; finishTrace formats it again and
                   // must get the same string to remove it.
                   String component = formatParameterizedResource(data);
                   getAgent().IAgent_getComponentTracer().addComponent(component);
            }
            catch (Throwable bomb)
            {
                WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);
            }
    }

    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
            String component = null;
            try
            {
                component = formatParameterizedResource(data);

                // A non-Boolean return raises ClassCastException, which is caught below and passed
                // to WMUtils.handleError; a null return records nothing.
                Boolean retObj = (Boolean)data.getInvocationReturnValueAsObject();

                if (retObj != null)
                {
                        boolean acl = retObj.booleanValue();
                        if(!acl)
                        {
                                String errorMessage = "An AccessException Occured in WebMethods::Access Denied";
                                // The incident counter increments only when the error snapshot
                                // feature accepts the flag.
                                boolean recordError=ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
                                if(recordError)
                                {
                                        getAgent().IAgent_getComponentTracer().noteBoundaryError();
                                        String name=formatParameterizedName(data);

                                        getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(name).ILongIntervalCounterDataAccumulator_addSingleIncident();
                                }
                        }
                }
            }
            catch (ESEException e)
            {
                    // An ESEException from the counter lookup becomes an assertion failure.
                    Assertion.wilyFail("Metric type conflict" + e.getMessage());
            }
            catch (Throwable bomb)
            {
                WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);
            }
            finally
            {
                // If formatting failed in this call, component is null and removal is skipped.
                if (component != null)
                {
                    try
                    {
                        getAgent().IAgent_getComponentTracer().removeComponent(component);
                    }
                    catch (Throwable bomb)
                    {
                        WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);
                    }
                }
            }
    }
    
}
