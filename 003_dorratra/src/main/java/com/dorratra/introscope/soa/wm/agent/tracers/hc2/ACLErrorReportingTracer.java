/*
 * Reports a failed invocation as an error when the call returns. If the invocation threw,
 * ITracer_finishTrace opens a blame-point trace and builds one message from parameter 1 and the
 * exception. It sends that message as an error snapshot and as a decoration on the current
 * transactions, increments the error metric, and then finishes through the base class. Nothing is
 * done on entry or on a normal return. constructTransactionElement gives each transaction element
 * an errors metric kept in a shared repository.
 */
package com.dorratra.introscope.soa.wm.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

public class ACLErrorReportingTracer extends BlamePointTracer {
  public ACLErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }

  public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    try {
      // The blame-point trace is started here rather than in the empty ITracer_startTrace, so
      // invocations that return normally never create one.
      if (data.hasInvocationThrownException()) {
        super.doStartBlamePointTrace(tracerIndex, data);
        Throwable error = data.getInvocationThrownException();
        // For example, parameter 1 "svc" and an IllegalStateException with message "bad" give
        // "svc: java.lang.IllegalStateException: bad"; a null parameter or message appears as the
        // text null.
        String errorMessage = data.getInvocationParameterAsObject(1) + ": " + error.getClass().getName() + ": " + error.getMessage();
         
        ErrorFeature.constructAndSendErrorSnapshotToServer(data, errorMessage, super.getAgent());
        ErrorFeature.decorateTransactionsWithError(data, errorMessage);
        ErrorFeature.incrementErrorMetric(data);

        // Reached only when every report above returned normally; if one throws, the catch below
        // logs it and this base-class finish is skipped.
        super.ITracer_finishTrace(tracerIndex, data);
      }
    }
    catch (Throwable bomb) {
      WMUtils.handleError(getAgent(), "ERROR_IN_FAULT_TRACER", bomb);
      WMUtils.getLogger().error("Error in ACLErrorReportingTracer:"+ bomb.getMessage());
      bomb.printStackTrace();
    }
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
  }

  public void doOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
  }

  /**
   * The stack element is cast to InvocationData, so the caller must pass an InvocationData here or
   * the cast throws.
   */
  public void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
    ((InvocationData) data).setStartCursorAt(element, tracerIndex);
  }

  public WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus, boolean traceAsSqlMetric, ITransactionElement parent,
                                                            IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation probeInformation) {
    Map metrics = new HashMap(1);
    IRepository errorsSds = null;
    AgentMetric[] errorMetric;
    // The errors metric name is derived from metricName and stored against the shared repository
    // as the map's single entry; the same repository is also passed to the element as its own
    // argument.
    errorMetric = createErrorsMetric(getErrorsMetricName(metricName));
    errorsSds = super.getSharedRepositoryNoSharedStructure(true);
    metrics.put(errorsSds, errorMetric);
    WilyTransactionElement result = new WilyTransactionElement(key, metricName, 
                                                    blameStatus, true, parent, previous, start, 
                                                    metrics, null, null, null, errorsSds, null, 
                                                    probeInformation, false, false);  
    return result;
  }
}
