/*
 * Traces client-side SOAP calls that end in an exception. It reports each as an error and, when
 * the exception carries SOAP fault text, also as a fault. constructTransactionElement gives each
 * component an error counter and a SOAP fault metric. For invocations that threw,
 * updateCustomMetricsIfAny runs processError, which sends snapshots, decorates the transactions
 * and increments those counters. The blame key joins the component name with the fault metric
 * suffix taken from SOAPFaultTracer.
 */
package com.dorratra.soaextension.tibcobw.ws.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.FaultFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.FaultedBlameTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ClientSOAPFaultTracer
  extends BlamePointTracer
{
  /**
   * Not used: each call keeps its own flag, because this tracer is shared by all threads.
   */
  public boolean soapFlag = false;
  
  public ClientSOAPFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
    // The debug flag is read once here, after the field initializer below has run, so a later
    // change of log level does not affect this instance.
    isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
  }
  
  boolean isDebugEnabled = false;
  
  private void processError(InvocationData data, String component, WilyTransactionElement start)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    String objString = null;
    
    Object error = data.getInvocationThrownException();
    // getData is found reflectively on the thrown exception. A null result skips the fault branch,
    // and only the error further down is recorded.
    Object fData = TibcoReflectionCache.getM_getData(error);
    

    if (fData != null)
    {
      Method M_Attribute = TibcoReflectionCache.getM_Attribute_getStringValue(fData);
      
      // The string value is read through a reflectively found method called with no arguments. A
      // null value means the exception carries no fault text.
      Object fDataObj = M_Attribute.invoke(fData, KConstants.EMPTY_OBJECT_ARRAY);
      if (fDataObj != null) {
        objString = (String)fDataObj;
      }
      boolean soapFlag;
      if (objString != null) {
        soapFlag = true;
      } else {
        soapFlag = false;
      }
      if (soapFlag)
      {
        // For example, component Proc with fault text Server busy gives the message SOAP Fault:
        // Proc: Server busy.
        String errorMessage = new StringBuilder().append("SOAP Fault: ").append(start.getComponentName()).append(": ").append(objString).toString();
        if (isDebugEnabled) {
          TibcoBWUtils.getLogger().debug(new StringBuilder().append("ClientSOAPFaultTracer - SOAP Fault Message: ").append(errorMessage).toString());
        }
        FaultFeature.constructAndSendFaultSnapshotToServer(data, errorMessage, getAgent());
        FaultFeature.decorateTransactionsWithFault(data, errorMessage);
        
        // The fault counter is incremented only when the element was built as a faulted element by
        // constructTransactionElement.
        if ((start instanceof FaultedBlameTransactionElement))
        {
          FaultedBlameTransactionElement faultelem = (FaultedBlameTransactionElement)start;
          FaultFeature.incrementFaultMetric(faultelem, data);
        }
      }
    }
    // This part runs for every thrown exception, so a SOAP fault is counted both as a fault and as
    // an error.
    Throwable errorNew = (Throwable)error;
    

    // For example, component Proc and an IOException with message timeout give Proc:
    // java.io.IOException: timeout. A null message appears as the text null.
    String errorMessage = new StringBuilder().append(component).append(": ").append(errorNew.getClass().getName()).append(": ").append(errorNew.getMessage()).toString();
    if (isDebugEnabled) {
      TibcoBWUtils.getLogger().debug(new StringBuilder().append("ClientSOAPFaultTracer - Error Message: ").append(errorMessage).toString());
    }
    ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, getAgent());
    ErrorFeature.decorateTransactionsWithError(data, errorMessage);
    ErrorFeature.incrementErrorMetric(start, data);
  }
  
  /**
   * Each element carries two metrics: an error count kept in its own shared repository, and the
   * SOAP fault metric that processError increments through FaultFeature.
   */
  protected WilyTransactionElement constructTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation info)
  {
    Map agentMetrics = new HashMap();
    

    AgentMetric[] errorMetric = createErrorsMetric(new StringBuilder().append(componentName).append(":").append("Errors Per Interval").toString());
    CountMetricGathererWrapper wrapper = CountMetricGathererWrapper.getFactory(true);
    // The repository holds the error counts. It is passed to the element and also paired with the
    // errors metric in agentMetrics, so both refer to the same counter.
    IRepository errorsSds = new SharedDataStructure2(wrapper);
    
    agentMetrics.put(errorsSds, errorMetric);
    

    // This uses SOAPFaultTracer's constant, so both tracers name the fault metric alike, for
    // example Proc:SOAP Faults Per Interval.
    AgentMetric[] soapFaults = createErrorsMetric(new StringBuilder().append(componentName).append(":").append(SOAPFaultTracer.SOAP_FAULT_PER_INTERVAL).toString());
    
    return FaultFeature.createFaultedBlameTransactionElement(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics, null, null, null, errorsSds, null, info, soapFaults);
  }
  

  protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data)
  {
    // Invocations that return normally add nothing beyond what the base tracer records.
    if (data.hasInvocationThrownException()) {
      try
      {
        String componentName = start.getComponentName();
        processError(data, componentName, start);
      }
      catch (Throwable bomb)
      {
        // Any failure in processError, including reflection and cast failures, is reported here
        // instead of propagating to the traced call.
        TibcoBWUtils.handleError(getAgent(), "ERROR_IN_CLIENT_SOAPFAULT_TRACER", bomb);
      }
    }
  }
  
  protected ABlameComponent getBlameComponent(int tracerIndex, InvocationData data)
  {
    Object key = getBlameKey(data);
    
    return ABlameComponent.getInstance(key);
  }
  
  protected Object getBlameKey(InvocationData data)
  {
    // The key is the component name, a bar and the fault metric suffix, for example Proc|SOAP
    // Faults Per Interval.
    return new StringBuilder().append(getComponentName(data)).append("|").append(SOAPFaultTracer.SOAP_FAULT_PER_INTERVAL).toString();
  }
}
