package com.dorratra.soaextension.webmethods.webservices.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.powerpack.webservices.extension.agent.trace.hc2.WebServiceBlamePointTracer;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * This class is responsible for start trace and finish trace of webservice in WM Server
 * 
 * 
 */
public class WebServicesBlameTracer extends WebServiceBlamePointTracer
{
  /**
   * Constructor
   * 
   * @param agent
   * @param parameters
   * @param probe
   * @param sampleTracedObject
   */
  public WebServicesBlameTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
      Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }

  /**
   * This method starts the trace for the blame point tracer.
   * 
   * @param data
   *          The invocation data.
   * @param tracerIndex
   *          The tracer index.
   */
  @Override
  public void ITracer_startTrace(int tracerIndex, InvocationData data)
  {
    try
    {
      // Exceptions from the parent start are reported through handleError and not propagated to
      // the traced method.
      WMUtils.getLogger().debug("WebServicesBlameTracer::startTrace()");
      super.ITracer_startTrace(tracerIndex, data);
    }
    catch (Exception e)
    {
    	WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
    }
  }

  /**
   * This method finishes the traces.
   * 
   * 
   * @param data
   *          The invocation data.
   * @param tracerIndex
   *          The tracer index.
   */
  @Override
  public void ITracer_finishTrace(int tracerIndex, InvocationData data)
  {
    try
    {
      WMUtils.getLogger().debug("WebServicesBlameTracer::finishTrace()");
      // Exceptions from the parent finish are reported through handleError and not propagated to
      // the traced method.
      super.ITracer_finishTrace(tracerIndex, data);
    }
    catch (Exception e)
    {
    	WMUtils.handleError(getAgent(), "ERROR_IN_WM_TRACER", e);
    }
  }

  /**
   * Adds the properties <code>namespace</code> and
   * <code>operationname</code> to the Blame Point trace.
   * 
   * @param data
   * 
   * @param parameters
   */
  public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
		// Only non-empty namespace and operation values are added. Missing keys leave the
		// parameters unchanged.
		String nameSpace = (String) data.get("com.dorratra.soaextension.webmethods.webservices.NamespaceKey");
		String operationName = (String) data.get("com.dorratra.soaextension.webmethods.webservices.OperationNameKey");

		if (nameSpace != null && nameSpace.length() > 0)
			parameters.put("namespace", nameSpace);
		if (operationName != null && operationName.length() > 0)
			parameters.put("operationname", operationName);
	}

  protected String getFormattedMetricName(String componentName) {
	  // Metric names for this blame point follow the fault metric naming.
	  return FaultFeature.getFaultsMetricName(componentName);
}
}
