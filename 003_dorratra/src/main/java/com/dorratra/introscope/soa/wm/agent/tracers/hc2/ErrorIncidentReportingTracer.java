/*
 * Counts failed invocations. When the traced call threw, ITracer_finishTrace logs the formatted
 * parameterized name and the exception message at debug level and increments the self error
 * metric; normal returns and the empty entry hook do nothing.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

public class ErrorIncidentReportingTracer extends ASingleMetricTracerFactory {

  public ErrorIncidentReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  protected IDataAccumulator createDataAccumulator(String arg0) {
    return null;
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

    try {
       if(data.hasInvocationThrownException()){
     
        String name = formatParameterizedName(data);
        
        WMUtils.getLogger().debug("ErrorIncidentReportingTracer::Reporting Error at "+name+" for the Cause"+data.getInvocationThrownException().getMessage());
   
        //Just Send metrics to the server
        ErrorFeature.incrementSelfErrorMetric(data);
      }
      }
    catch(Exception e){
        // An Exception raised while formatting or counting is logged only at debug level, with its
        // message, and does not reach the traced call.
        WMUtils.getLogger().debug(e.getMessage());
    }

  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
  }

}
