package com.dorratra.soaextension.webmethods.bproc.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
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
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;
import java.util.Map;

/**
 * Traces business process execution.
 * Publishes average response time, responses per interval and (optionally) error metrics
 * for a process, and adds the current process name as a transaction trace parameter.
 */
public class BPProcessTracer extends BlamePointTracer
                              implements IInvocationDataParameterCallback
{
    private IAgent fAgent;
    

    /**
     * Constructor.
     * @param agent
     * @param parameters
     * @param probeInfo
     * @param sampleTracedObject
     */
    public BPProcessTracer(IAgent agent, AttributeListing parameters,
                              ProbeIdentification probeInfo, Object sampleTracedObject )
    {

        super(agent, parameters, probeInfo,
                sampleTracedObject);

        this.fAgent = agent;
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        super.ITracer_finishTrace(tracerIndex, data);
    }

    
    /* Posts the process level metrics once the process has completed:
     * Responses Per Interval
     * Average Response Time (measured from the cached process start time)
     */
    private void postProcessLevelMetrics(int tracerIndex, InvocationData data, String component)
    {   
      //ART  (in ms)
    	WMUtils.getLogger().debug("BPProcessTracer.ITracer_finishTrace: Computing 'Average response time' of the process");
    	// Any failure in here is reported through handleError and does not reach the traced
    	// process.
    	try {
    	long pstartTime = 0;
    	String processName = BPCache.getProcessName();
    	
    	//The start time of a process must be common to
    	//all the steps of the same process instance.
    	//Since the thread can be shared by more than 1 process 
    	//it is looked up in the cache instead of the thread context.
    	Object pstartTimeexists = BPCache.get(processName);
    	
    	// Falls back to the pipeline map keyed by process name. If neither source has an entry,
    	// pstartTime stays 0, ART is skipped and a warning is logged.
    	if (pstartTimeexists == null) {
    		    HashMap<String,Long>pMap = (HashMap<String, Long>) BPCache.getPipelineMap();
    	            	if (pMap != null && pMap.containsKey(processName)) {
    	            		pstartTime = pMap.get(processName);
    	            	} 
    	} else {
    		// Values cached under the process name must be Long, or the cast fails into the catch
    		// below.
    		pstartTime = (Long)pstartTimeexists;
    	}
  
    	    //Add the responses per interval
            WilyTransactionElement we = (WilyTransactionElement)data.getStartCursorAt(tracerIndex);
            // Metrics are written to the start blame point's repositories, not to this element's.
            WilyTransactionElement start = (WilyTransactionElement)we.getStartTraceBlamePoint();
            long startTime =  data.getWallClockStartTime();
            long endTime = data.getWallClockFinishTime();
            IRepository rep = start.getPerIntervalRepository();          
            if (rep != null) {
            	// Responses per interval is counted even when ART is not posted afterwards.
            	rep.update(BlamePointTracer.getIncreaser(), 0, startTime, endTime);
            } 
         // (in ms)
    	    if (pstartTime > 0)
    	    {
    	    	 WMUtils.getLogger().debug("BPProcessTracer.ITracer_finishTrace():Retreiving start time "+(pstartTime));
    	    	 WMUtils.getLogger().debug("BPProcessTracer.ITracer_finishTrace():Retreiving End time "+(data.getWallClockFinishTime()));
	    	     // Measured from the process start, not the step start. For example, a start of
	    	     // 10,000 ms and a finish of 10,450 ms record 450 ms.
	    	     long avgResponseTime = data.getWallClockFinishTime() - pstartTime;
    	    	 WMUtils.getLogger().debug("BPProcessTracer.ITracer_finishTrace():avgResponseTime is "+avgResponseTime);
    	    
    	    	if ( avgResponseTime >= 0)   	
    	    	{
	    	    	rep = start.getTimerRepository();
	    	    	if (rep != null) {
	    	    		// pstartTime, not the step's own start time, is passed as the start of the
	    	    		// interval.
	    	    		rep.update(BlamePointTracer.getUpdater(), avgResponseTime, pstartTime, endTime);
	    	    	    }
    	        } else {
    	        	if (processName != null) {
    	        		WMUtils.getLogger().error("Process start time of " + processName+ " is manipulated, ART is not posted");
    	        	} else {
    	        		WMUtils.getLogger().error("Process start time is manipulated, ART is not posted");
    	        	}
    	}    	
    } else {
    	    // In this branch, 0 means no start time was found, and a negative value is treated as
    	    // a corrupted start time.
    	    if (pstartTime == 0) {
        	    if (processName != null) {
    	        		 WMUtils.getLogger().warn("Process start time of " +processName+ " is not found, ART is not posted");
    	        } else {
    	        		WMUtils.getLogger().warn("Process start time is not found, ART is not posted");
    	        }	
    	     } else {
    	    	    if (processName != null) {
    	        		WMUtils.getLogger().error("Process start time of " + processName+ " is manipulated, ART is not posted");
    	        	 } else {
    	        		WMUtils.getLogger().error("Process start time is manipulated, ART is not posted");
    	        }
    	     }
       }

    	// The pipeline map is removed after every completed process whether or not ART was posted.
    	// It is not removed if an exception occurred before this line.
    	BPCache.remove(BPCache.kPipelineMap);
    	
    	} catch(Throwable t) {
    		 WMUtils.handleError(this.fAgent,"ERROR_IN_STEPTRACER_FT_POST_PROCESS_METRICS", t);
    		 t.printStackTrace();
    	}
    }
   
    
    
    public void ITracer_startTrace(int tracerIndex, InvocationData data)
    {
        // The callback must be registered before the blame point starts so the process name is
        // attached to the transaction trace.
        data.setParameterCallback(this);
        super.doStartBlamePointTrace(tracerIndex, data);
    }  
    
    
    public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
    {
        InvocationData data = (InvocationData) elementData;
        String component = data.getComponentNameAt(tracerIndex);
        WMUtils.getLogger().debug("BPProcessTracer.ITracer_finishTrace() component="+component);
      
       // Call post processing method only if the process is complete
        if(BPCache.isProcessComplete()) 
        {
	        this.postProcessLevelMetrics(tracerIndex, data, component);
        } 
    }


    public void doOnStartTrace(int tracerIndex, IStackElement elementData,
            ITransactionElement element)
    {
        InvocationData data = (InvocationData) elementData;
        data.setStartCursorAt(element, tracerIndex);
        
        
    }    
   
    
	/**
     * Add parameters to the InvocationData object that represent key details of this custom process.
     */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data,
			Map parameters) {
		
		// The parameter key comes from the tracer's WM_SERVICE_TYPE setting. Nothing is added when
		// there is no invocation object or no cached process name.
		String tt_filter_param_key = getParameter("WM_SERVICE_TYPE");		
        if (data.getInvocationObject()!=null)
        {
        	 
            String processname = BPCache.getProcessName();
            if (processname != null)
            {
                parameters.put(tt_filter_param_key, processname);
               
            }
        	
        }
		
	}
	
	// Builds the transaction element carrying the average response time, responses per interval and errors metrics.
   public WilyTransactionElement constructTransactionElement(Object key,
            String metricName, int blameStatus, boolean isStartTrace,
            ITransactionElement parent, IBlameTransactionElement previous,
            IBlameTransactionElement start, ProbeInformation probeInformation)
    {
        //Create a Map object to hold all the metric relative objects and data
        Map metrics = new HashMap(3);

        
        IRepository timerSds = null;
        IRepository perIntervalSds = null;
        IRepository errorsSds = null;

        
        //+= AVG time
        AgentMetric[] timerMetric = createTimerMetric(getTimerMetricName(metricName));
        // Average response time uses the shared average repository.
        timerSds = BlamePointTracer.getAverageMetricRepository();
        metrics.put(timerSds,timerMetric);

        //throughput
        AgentMetric[] perIntervalMetric = createPerIntervalMetric(getPerIntervalMetricName(metricName));
        // Responses per interval uses a count-queued repository.
        perIntervalSds = BlamePointTracer.getCountQueuedRepository(true); 
        metrics.put(perIntervalSds,perIntervalMetric);

        
        //Errors totals
        if (shouldForceStandardBlameMetrics())
        {
            AgentMetric[] errorMetric = createErrorsMetric(getErrorsMetricName(metricName));
            // The errors metric exists only when standard blame metrics are forced. Otherwise
            // errorsSds stays null.
            errorsSds = BlamePointTracer.getCountQueuedRepository(true); 
            metrics.put(errorsSds,errorMetric);
        }

 
        // The element is always built as a start trace, whatever isStartTrace says. Both trailing
        // flags are false here, unlike in BPMethodExceptionTracer.
        WilyTransactionElement result = new WilyTransactionElement(key,
                metricName, getBlameStatus(), true, parent, previous, start,
                metrics, timerSds, perIntervalSds, null, errorsSds, null, 
                probeInformation, false, false);

       
        return result;
       
    }
   
  
}
