package com.dorratra.introscope.soa.wm.tn.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.soa.wm.tn.agent.tracers.WmTNRoutingBlameStack;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This tracer records a counter metric for the traced component and reports
 * the first recorded error, if any.
 * 
 * 
 */

public class BizDocRecognizeTracer extends BlamePointTracer
{

    /**
     * The constructor of the class.
     * 
     * @param agent
     *            the agent running
     * @param parameters
     *            the parameters for the probes
     * @param probeId
     *            the ProbeIdentification that corresponds to this tracer
     * @param sampleTracedObject
     *            a sample object from the set of classes traced by the tracer
     */

    public BizDocRecognizeTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeId,
            Object sampleTracedObject)
    {
        // All tracer setup is inherited. The start of the blame point is deferred to
        // ITracer_finishTrace.
        super(agent, parameters, probeId, sampleTracedObject);
        // Nothing extra to be done in this class.
    }

    /**
     * @param tracerIndex
     *            the index of the invocatin data in IAgent that corresponds to this tracer
     * @param invocationData
     *            the information about the current invocation
     */
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
        // The correlation ID is read only for the debug log below.
        String corId = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
        if (WMUtils.getLogger().isDebugEnabled())
        {
            WMUtils.getLogger().debug(
                    "Thread Name [" + Thread.currentThread().getId() + "] "
                            + "BizDocRecognizeTracer.ITracer_finishTrace()" + "CorId:" + corId);
        }  
    	//Error Recording     
        String error_cls=getParameter("error_cls");
        // A null list means no errors are stored for the error_cls parameter. A non-null list is
        // expected to hold at least one entry, because get(0) below reads it.
        Vector<String> lstErrors=WmTNRoutingBlameStack.getErrors(error_cls);	
        if(WMUtils.getLogger().isDebugEnabled())
        {
        	WMUtils.getLogger().debug("Thread Name [" + Thread.currentThread().getId() + "] "+ "BizDocRecognizeTracer.ITracer_finishTrace()" + "Error list :" + lstErrors);
        }
        // ITracer_startTrace only logs, so the blame point is both started and finished here. A
        // blame point is therefore recorded only for invocations that have stored errors.
        if(lstErrors!=null)
        {
        	/*
        	 * Record the blamepoint trace for the traced component and report the first error.
        	 */
        	super.doStartBlamePointTrace(tracerIndex, invocationData);
        	// Only the first stored error gets a snapshot and an error count. Any further entries
        	// are not reported by this tracer.
        	String errorMessage=lstErrors.get(0);
        	ErrorFeature.constructAndSendErrorSnapshotToServer(invocationData, errorMessage, this.getAgent());
        	ErrorFeature.incrementErrorMetric(invocationData);
        	super.ITracer_finishTrace(tracerIndex, invocationData);
        } 
        // The counter below is recorded for every invocation, with or without errors.
        String name = this.formatParameterizedName(invocationData);
        try
        {
            AgentMetric batchCountMetric = this.getDataAccumulatorFactory().safeGetMetricOfType(
                    name,
                    8194,
                    "Invalid Names:Invalid name given for a long interval counter metric");
            // Every invocation sharing a metric name must update one repository. A fresh
            // repository is offered, and any one already registered for the metric is used
            // instead.
            IRepository newRepo = BlamePointTracer.getCountQueuedRepository(true);
            IRepository existingRepo = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(batchCountMetric, newRepo);
            if (existingRepo != null)
            {
                // Counts this invocation over its wall-clock start and finish.
                existingRepo.update(BlamePointTracer.getIncreaser(), 0, invocationData.getWallClockStartTime(),
                        invocationData.getWallClockFinishTime());
            }
            else
            {
                newRepo.update(BlamePointTracer.getIncreaser(), 0, invocationData.getWallClockStartTime(),
                        invocationData.getWallClockFinishTime());
            }
        }
        catch (Exception e)
        {
            // A failure while recording the count is printed and not rethrown, so it never reaches
            // the traced method.
            e.printStackTrace();
        }

    }

    /**
     * @param tracerIndex
     *            the index of the invocatin data in IAgent that corresponds to this tracer
     * @param invocationData
     *            the information about the current invocation
     */
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {
    	String corId = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
        if (WMUtils.getLogger().isDebugEnabled())
        {
            WMUtils.getLogger().debug(
                    "Thread Name [" + Thread.currentThread().getId() + "] "
                            + "BizDocRecognizeTracer.ITracer_startTrace()" + " Probe Info :"
                            + invocationData.getProbeInformation().getProbeIdentification().getProbeClassName()
                            + " Method Info " + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName()
                            + "CorId:" + corId);
        }
      
    }

    /**
     * This method returns the re-entrancy level of the method
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        // No reentrancy level is tracked; every invocation gets its own trace.
        return ReentrancyLevel.kNone;
    }

    /**
     * This method indicates that the tracerfactory has been shutoff or not
     * 
     * @return whether the tracerfactory has been shutoff or not
     */
    public boolean ITracerFactory_isShutoff()
    {
        // This factory never reports itself as shut off.
        return false;
    }

    /**
     * Nothing happens at the end of the trace. The cursor is set only at the start.
     */
    public void doOnEndTrace(int tracerIndex, IStackElement element, ITransactionElement currentEnd)
    {
        // no op
    }

    public void doOnStartTrace(int tracerIndex, IStackElement element, ITransactionElement currentStart)
    {
        // The stack element is cast to InvocationData, so it must be one. The start cursor is
        // stored under this tracer's index.
        InvocationData data = (InvocationData) element;
        data.setStartCursorAt(currentStart, tracerIndex);
    }

    protected String getComponentName(InvocationData invocationData)
    {
        // The component name comes from the ParentResource parameter, not from the invocation
        // data.
        return getParameter("ParentResource");
    }

    public WilyTransactionElement constructTransactionElement(Object id, String methodName, int status,
            boolean blameAggStats, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
            ProbeInformation probeInfo)
    {

        WilyTransactionElement result = null;
        // The map holds exactly one entry: the errors repository mapped to its error metrics.
        Map metrics = new HashMap(1);
        IRepository errorsSds = null;
        AgentMetric[] errorMetric = this.createErrorsMetric(this.getErrorsMetricName(methodName));
        errorsSds = this.getSharedRepositoryNoSharedStructure(true);
        metrics.put(errorsSds, errorMetric);
        result = new WilyTransactionElement(id, methodName, status, true, parent, previous, start, metrics, null,
                null, null, errorsSds, null, probeInfo, true, true);
        return result;
    }

}
