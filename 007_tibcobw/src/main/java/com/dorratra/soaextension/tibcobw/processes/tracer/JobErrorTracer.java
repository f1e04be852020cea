/*
 * Counts business process errors per interval when a traced call ends. An error counts when the
 * call threw, or when the traced method is named handleError, in which case the Throwable comes
 * from its third argument. Each error adds one incident to the component's "Errors Per Interval"
 * metric. When the multi-boundary blame stack feature is enabled, it also adds one to the same
 * metric under the frontend found for the current correlation ID. Start does nothing, and no
 * accumulator is created through the factory hook.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.multithread.blame.MultiBoundaryBlameStackFeature;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

public class JobErrorTracer extends ASingleMetricTracerFactory implements KConstants
{
	private static final String tracerName = "JobErrorTracer";
	
	
  public JobErrorTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
    
  }

  protected final IDataAccumulator createDataAccumulator(String formattedMetricName )
  {
    return null  ;
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data)
  {
   
  }

  /**
   * All work happens at finish; start does nothing.
   */
  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
    ProbeIdentification probIdentification = data.getProbeInformation().getProbeIdentification();
    boolean threw = false;
    boolean handleerror = false;
    boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
    
    if (data.hasInvocationThrownException()) {
       threw = true;
    }
    
    // The method name is matched case-insensitively, so a call can count as an error without
    // having thrown.
    if (probIdentification.getProbeMethodName().equalsIgnoreCase("handleError"))
     handleerror = true;
    
    if ((threw) || (handleerror)) {
    Throwable error = null;
    // A thrown exception takes precedence over the handleError argument at index 2.
    if (threw)
    {
      error = data.getInvocationThrownException();
    }
    else
    {
      error = (Throwable) data.getInvocationParameterAsObject(2);
    }
    String component = formatParameterizedResource(data);
    
    String errorMessage = component + ": "+ error.getMessage();
    String Metricname = component + ":" + "Errors Per Interval";
    if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage))
    {
      getAgent().IAgent_getComponentTracer().noteBoundaryError();
    }
    try
    {
      // This lookup is not the safe variant and can throw ESEException on a metric type conflict,
      // which is caught below.
      getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(Metricname).ILongIntervalCounterDataAccumulator_addSingleIncident();
      
      if (TibcoBWUtils.isMBBSEnabled())
      {
        String correlationId = getComponentTracer().getCrossProcessDataCache().getCorrelationID();
        MultiBoundaryBlameStackFeature blameStackFeature = (MultiBoundaryBlameStackFeature)MultiBoundaryBlameStackFeature.instance.get();
        // The frontend is looked up by correlation ID. When there is none, only a warning is
        // logged and no frontend incident is counted.
        String frontend = blameStackFeature.getCollector().getFrontend(correlationId);
        if(frontend != null) {
            StringBuilder sbFrontend = new StringBuilder();
            sbFrontend.append(frontend);
            sbFrontend.append(":");
            sbFrontend.append("Errors Per Interval");
            getDataAccumulatorFactory().safeGetFrontendLongIntervalCounterDataAccumulator(sbFrontend.toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
        } else {
          TibcoBWUtils.getLogger().warn("No Frontend available for BP: " + component
          + " This is either a spawned process or subprocess of a spawned process.");
        }
      }
      
      if (isDebugEnabled)
        TibcoBWUtils.getLogger().debug("JobErrorTracer"+ errorMessage);

     }
    catch (ESEException e) {
      Assertion.wilyFail("Metric type conflict" + e.getMessage());
    }
   }
  }
}
