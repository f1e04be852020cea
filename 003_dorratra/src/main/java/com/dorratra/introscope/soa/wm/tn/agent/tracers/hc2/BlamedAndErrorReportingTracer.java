package com.dorratra.introscope.soa.wm.tn.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.soa.wm.tn.agent.tracers.WmTNRoutingBlameStack;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This tracer is to report the Document specific error metrics, reporting the below scenarios:
 * 
 * 1) Exceptions reported for the document processing
 * 
 * 2) Errors stored into Invocation data and getting reported by this tracer.
 * 
 * This tracer registers a call back with IInvocationDataParameterCallback which adds some Document specific attributes
 * to the trace parameters.
 * 
 * 
 */

public class BlamedAndErrorReportingTracer extends BlamePointTracer implements IInvocationDataParameterCallback
{

    /**
     * The constructor of the Blamed and error reporting tracer.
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

    public BlamedAndErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeId,
            Object sampleTracedObject)
    {
        super(agent, parameters, probeId, sampleTracedObject);
        // Nothing extra to be done in this class.
    }

    /**
     * Holds the repository last used for a parent-resource error count. All threads using this
     * tracer share it.
     */
    private final AtomicReference<IRepository> ferrorRep = new AtomicReference();

    /**
     * This method stores the list of errors and the Document specific attributes into the invocation data, records the
     * error metrics if the invocation threw an exception and then calls BlamePointTracer.ITracer_finishTrace().
     * 
     * @param tracerIndex
     *            the index of the invocatin data in IAgent that corresponds to this tracer
     * @param invocationData
     *            the information about the current invocation
     */
    @Override
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
        // Calling super ITracer_finishTrace will Finish trace for blamepoint.
        String corId = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
        if (WMUtils.getLogger().isDebugEnabled())
        {
            WMUtils.getLogger().debug(
                    "Thread Name [" + Thread.currentThread().getId() + "] "
                            + "BlamedAndErrorReportingTracer.ITracer_finishTrace()" + "CorId:" + corId);
        }  
    	//Error Recording 
        String error_cls=getParameter("error_cls");
        Vector<String> lstErrors=WmTNRoutingBlameStack.getErrors(error_cls);
        // The list is stored even when null. updateCustomMetricsIfAny reads it back under the same
        // "listErrors" key, and a null list reports nothing there.
        invocationData.put("listErrors", lstErrors);
        
       // Error recording for invocationData 

        if (invocationData.hasInvocationThrownException())
        {
        		if (WMUtils.getLogger().isDebugEnabled())
            	{
                	WMUtils.getLogger().debug("Thread Name [" + Thread.currentThread().getId() + "] "
                		+ "BlamedAndErrorReportingTracer.error_ITracer_finishTrace()" + "CorId:" + corId);
            	}
                      
        	this.error_ITracer_finishTrace(tracerIndex, invocationData);
                        	
        }  
        // Only non-null document values are stored. IInvocationDataParameterCallback_addParameters
        // reads them back under these same keys.
        String documentType = WmCache.getDocumentType();
        if (documentType != null)
        {
            invocationData.put("DocumentType", documentType);
        }
        String documentName = WmCache.getDocumentName();
        if (documentName != null)
        {
            invocationData.put("DocumentName", documentName);
        }
        String procRule = WmCache.getRule();
        if (procRule != null)
        {
            invocationData.put("ProcRule", procRule);
        }
          
        if (WMUtils.getLogger().isDebugEnabled())
    	{
        	WMUtils.getLogger().debug("Thread Name [" + Thread.currentThread().getId() + "] "
        		+ "BlamedAndErrorReportingTracer.ITracer_finishTrace()" + "CorId:" + corId
        		+ " docName:" + documentName + " ProcRule :" + procRule           
            );
        	WMUtils.getLogger().debug("Thread Name [" + Thread.currentThread().getId() + "] "
            		+ "BlamedAndErrorReportingTracer.ITracer_finishTrace()" + "CorId:" + corId
            		+ " lstErrors:" + lstErrors            
                );
    	} 
        // Keep this call last: the error list and document values put above must already be in
        // place when the blame point finishes.
        super.ITracer_finishTrace(tracerIndex, invocationData);
    }

    private final void recordErrorAtParentResource(String name, long startTime, long endTime)
    {
        /*
         * if the parent resource is not found, skip recording the error metric against parent resources. Pattern of
         * parentResource name = <processResource>:< processRuleName>
         */
        if (name != null)
        {
            // The name must follow the processResource:processRuleName pattern. A name without ':'
            // is skipped silently, as is a null name.
            int nDelimiterIndex = name.indexOf(":");
            if (nDelimiterIndex != -1)
            {
                try
                {

                    AgentMetric errorMetric = this.getDataAccumulatorFactory().safeGetMetricOfType(name,
                            8194, "Invalid Names:Invalid name given for a long interval counter metric");
                    IRepository errorRep = getCountQueuedRepository(true);
                    // One repository is shared per metric name. The one already registered wins
                    // over the freshly created one.
                    IRepository existingRepo = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(errorMetric, errorRep);
                    if (existingRepo != null)
                    {
                        ferrorRep.set(existingRepo);
                    }
                    else
                    {
                        ferrorRep.set(errorRep);
                    }
                    // Adds one error per call. Example: an invocation that threw and also has 2
                    // stored errors reaches this line 3 times, so the parent count grows by 3.
                    ferrorRep.get().update(getIncreaser(), 0, startTime, endTime);
                }
                catch (Exception e)
                {
                    // A recording failure is logged and not rethrown.
                    WMUtils.getLogger().error(e.getMessage());
                    WMUtils.getLogger().debug(e);
                }

            }

        }

    }

    private final void error_ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {

        // The check is repeated here, so the method does nothing if called for an invocation that
        // did not throw.
        if (invocationData.hasInvocationThrownException())
        {

            if (WMUtils.getLogger().isDebugEnabled())
            {

                ProbeIdentification id = invocationData.getProbeInformation().getProbeIdentification();
                WMUtils.getLogger().debug(
                        "Thread Name [" + Thread.currentThread().getId() + "] " + "BlamedAndErrorReportingTracer:: "
                                + id.getRuntimeFullClassName() + "." + id.getProbeMethodName() + " threw an exception");
            }
            // Decorate the transactions in the trace with the error message.
            Throwable t = invocationData.getInvocationThrownException();
            // The exception message may be null. It is passed on unchanged.
            String errorMessage = t.getMessage();

            ErrorFeature.constructAndSendErrorSnapshotToServer(invocationData, errorMessage, this.getAgent());
            ErrorFeature.decorateTransactionsWithError(invocationData, errorMessage);
            ErrorFeature.incrementErrorMetric(invocationData);
            long startTime = invocationData.getWallClockStartTime();

            long endTime = invocationData.getWallClockFinishTime();
            String parentname = getParameter("ParentResource");

            // The parent resource is counted after the snapshot, the transaction decoration and
            // the error metric.
            this.recordErrorAtParentResource(parentname, startTime, endTime);

        }

    }

    /**
     * This method calls BlamePointTracer.ITracer_startTrace(int,InvocationData) to perform the startTrace functionality
     * checking for InvocationDataParameterCallback and adding its own as one is not set.
     * 
     * 
     * @param tracerIndex
     *            the index of the invocatin data in IAgent that corresponds to this tracer
     * @param invocationData
     *            the information about the current invocation
     */

    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {

// A failure while building the debug log is caught. Callback registration and the inherited start
// below still run.
try
{	 
	
  	new CorrelationId();
  	String corId = this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
	if (WMUtils.getLogger().isDebugEnabled())
	{
	    WMUtils.getLogger().debug(
	            "Thread Name [" + Thread.currentThread().getId() + "] "
	                    + "BlamedAndErrorReportingTracer.ITracer_startTrace()" + " Probe Info :"
	                    + invocationData.getProbeInformation().getProbeIdentification().getProbeClassName()
	                    + " Method Info " + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName()
	                    + "CorId:" + corId);
	}  
}catch(Exception e)
{
	WMUtils.getLogger().error(e.getMessage());
	WMUtils.getLogger().debug(e);
	
}
        // Register with next tracer to subscribe
        if (!invocationData.isParameterCallbackInitialized())
        {
            invocationData.setParameterCallback((this));
        }
        super.ITracer_startTrace(tracerIndex, invocationData);

    }

    /**
     * This method adds the Document specific attributes(if any) to the trace parameters.
     * 
     * 
     * @param data
     *            the Invocation Data used for storing the data of the current invocation
     * @param map
     *            the parameters to which the attributes are to be added.
     */
    public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map map)
    {

        String documentType = (String) data.get("DocumentType");
        String documentName = (String) data.get("DocumentName");
        String procRule = (String) data.get("ProcRule");

        // Empty strings are treated like missing values and are not added to the parameters.
        if ((documentType != null) && (documentType.length() > 0))
        {
            map.put("DocumentType", documentType);
        }
        if ((documentName != null) && (documentName.length() > 0))
        {
            map.put("DocumentName", documentName);
        }
        if ((procRule != null) && (procRule.length() > 0))
        {
            map.put("ProcRule", procRule);
        }
    }    

    /**
     * This method is overriden from BlamePointTracer to report each error stored for the document and record it
     * against the parent resource.
     * 
     * @param start
     *            the element to be updated
     * @param finish
     *            the invocation data to get the error information from
     */
    @Override
    protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData finish)
    {

        long startTime = finish.getWallClockStartTime();

        long endTime = finish.getWallClockFinishTime();
        String parentname = getParameter("ParentResource");
        /* Obtain the list of Errors for the document */
        Vector<String> lstErrors = (Vector<String>) finish.get("listErrors");
        if (WMUtils.getLogger().isDebugEnabled())
    	{
        	WMUtils.getLogger().debug("Thread Name [" + Thread.currentThread().getId() + "] "
        		+ "BlamedAndErrorReportingTracer:: found for document " + finish.get("DocumentName")+" list of errors"+lstErrors);
    	}
        // Unlike a thrown exception, each stored error gets its own snapshot, decoration, error
        // count and parent-resource count. Example: 2 entries send 2 snapshots and add 2 to the
        // parent count.
        if (lstErrors != null)
        {
            for (int i = 0; i < lstErrors.size(); i++)
            {
                String errorMessage = lstErrors.get(i);
                ErrorFeature.constructAndSendErrorSnapshotToServer(finish, errorMessage, this.getAgent());
                ErrorFeature.decorateTransactionsWithError(finish, errorMessage);
                ErrorFeature.incrementErrorMetric(finish);
                this.recordErrorAtParentResource(parentname, startTime, endTime);

            }

        }

    }
    
    @Override
    protected boolean subscribeToDownstreamErrors()
    {
        return true;
    }
    
    @Override
    protected boolean subscribeToDownstreamStalls()
    {
        return true;
    }

}
