/*
 * Traces server-side SOAP fault handling. On each traced call it reads fault text from the first
 * argument, and when text is present it sends a fault snapshot and marks the transactions with the
 * fault. It then increments the component's SOAP fault counter. constructTransactionElement builds
 * elements that carry only this fault metric, and the blame key joins the component name with the
 * same metric suffix.
 */
package com.dorratra.soaextension.tibcobw.ws.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SOAPFaultTracer
  extends BlamePointTracer
{
  /**
   * This field is public, static and not final, and ClientSOAPFaultTracer reads it too. Changing
   * it renames the fault metric and the blame key of both tracers.
   */
  public static String SOAP_FAULT_PER_INTERVAL = "SOAP Faults Per Interval";
  
  public SOAPFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
  {
    super(agent, parameters, probe, sampleTracedObject);
  }
  
  protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data)
  {
    try
    {
      TibcoBWUtils.getLogger().isDebugEnabled();
      
      formatParameterizedResource(data);
      // Per call, so an earlier call's fault text is never reported again
      String objString = null;
      
      Object invObj = data.getInvocationObject();
      if (invObj != null)
      {
        // Argument 0 is read only when the invocation object is non-null. Its string value is
        // fetched through a reflectively found no-argument method.
        Object xiNodeObject = data.getInvocationParameterAsObject(0);
        if (xiNodeObject != null)
        {
          Method M_Attribute = TibcoReflectionCache.getM_Attribute_getStringValue(xiNodeObject);
          
          Object xiNodeObj = M_Attribute.invoke(xiNodeObject, KConstants.EMPTY_OBJECT_ARRAY);
          if (xiNodeObj != null) {
            objString = ((String)xiNodeObj);
          }
        }
      }
      // For example, component Proc with text Client error gives SOAP Fault: Proc: Client error.
      if (objString != null)
      {
        String errorMessage = new StringBuilder().append("SOAP Fault: ").append(start.getComponentName()).append(": ").append(objString).toString();
        
        FaultFeature.constructAndSendFaultSnapshotToServer(data, errorMessage, getAgent());
        FaultFeature.decorateTransactionsWithFault(data, errorMessage);
      }
      // This step runs whether or not fault text was found, so every call reaching it adds one to
      // the fault count of a faulted element.
      if ((start instanceof FaultedBlameTransactionElement))
      {
        FaultedBlameTransactionElement faultelem = (FaultedBlameTransactionElement)start;
        FaultFeature.incrementFaultMetric(faultelem, data);
      }
    }
    catch (Throwable bomb)
    {
      // Failures are reported with the current thread and the invocation data in the message, and
      // they are not rethrown.
      TibcoBWUtils.handleError(getAgent(), new StringBuilder().append("ERROR_IN_SOAPFAULTTRACER Thrown in Thread ").append(Thread.currentThread()).append("DATA IS ").append(data).toString(), bomb);
    }
  }
  
  protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation info)
  {
    Map agentMetrics = new HashMap();
    

    AgentMetric[] soapFaults = createErrorsMetric(new StringBuilder().append(componentName).append(":").append(SOAP_FAULT_PER_INTERVAL).toString());
    
    // Only the fault metric is attached. The error repository argument is null, unlike in
    // ClientSOAPFaultTracer, so this tracer keeps no error count.
    return FaultFeature.createFaultedBlameTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics, null, null, null, null, null, info, soapFaults);
  }
  

  protected ABlameComponent getBlameComponent(int tracerIndex, InvocationData data)
  {
    Object key = getBlameKey(data);
    
    return ABlameComponent.getInstance(key);
  }
  
  protected Object getBlameKey(InvocationData data)
  {
    // Built the same way as in ClientSOAPFaultTracer, so both tracers produce the same key for a
    // component name, for example Proc|SOAP Faults Per Interval.
    return new StringBuilder().append(getComponentName(data)).append("|").append(SOAP_FAULT_PER_INTERVAL).toString();
  }
}
