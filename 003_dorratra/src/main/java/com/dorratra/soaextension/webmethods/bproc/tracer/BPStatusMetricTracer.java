/*
 * Counts business process status changes as per-interval metrics. On exit from a probed call that
 * did not throw, the status is "FAIL" when the probe sits on requestFail, otherwise it is the
 * entry of the static INST_ACTION string array in PRTConstants at the index given by invocation
 * parameter 0. FAIL, CANCEL, SUSPEND, RESUME and RESTART each map to a metric suffix, and CANCEL
 * also marks the process complete in BPCache. The formatted metric name gets {processName}
 * replaced by a name built from the model id and version, and one incident is added to that
 * counter.
 */
package com.dorratra.soaextension.webmethods.bproc.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.soaextension.webmethods.bproc.BPCache;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;

public class BPStatusMetricTracer extends ASingleInstanceTracerFactory
{
    private static final String kFld_INST_ACTION="INST_ACTION";
    private static final String kCls_PRTConstants ="com.wm.app.prt.PRTConstants";
    private static final String kMethod_getModelVersion ="getModelVersion";
    private static final String kMethod_getModelId ="getModelId";
    private static final String kMethod_requestFail ="requestFail";
    private static final String kFailStatus="FAIL";
    private static final String kCancelStatus="CANCEL";
    private static final String kSuspendStatus="SUSPEND";
    private static final String kResumeStatus="RESUME";
    private static final String kRestartStatus="RESTART";
    private static final String kUnderscore="_";
    
    /**
     * Kept so handleError receives the agent given to the constructor.
     */
    private IAgent fAgent;

    public BPStatusMetricTracer(IAgent agent, AttributeListing parms,
            ProbeIdentification id, Object sampleTracedObject)
    {
        super(agent, parms, id, sampleTracedObject);
        fAgent=agent;
    }

    public void ITracer_finishTrace(int index, InvocationData data)
    {   
        try{
        // Calls that threw post nothing, including a requestFail call that throws.
        if (!data.hasInvocationThrownException())
        {
             String processName=null;
             String statusMetric="UnknownStatus";
             String status =null;
             String[] action=null;
             
             String probeMethodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
             if(probeMethodname.equalsIgnoreCase(kMethod_requestFail)) //in this case,we're hooked on the requestFail() method
             { 
                 status="FAIL";
             } 
             else
             {
            // Extract the  process status  integer
             Integer statusObj =  (Integer) data.getInvocationParameterAsObject(0);
             
             // Extract the INST_ACTION array from PRTConstants and index it with the integer.
             // This gives us the appropriate status 
             ClassLoader threadclassloader  =Thread.currentThread().getContextClassLoader(); 
             // The class is loaded through the thread's context loader without being initialized,
             // then the array is read by reflection; get(null) works only because the field is
             // static.
             Class prtConstants_cls = Class.forName(kCls_PRTConstants,false,threadclassloader); 
             Field actionArrayField = prtConstants_cls.getDeclaredField(kFld_INST_ACTION);
             action= (String[]) actionArrayField.get(null);
             // An index outside the array throws ArrayIndexOutOfBoundsException and a null
             // parameter 0 throws on unboxing; both end in handleError and post no metric.
             status=action[statusObj.intValue()];
             }
             
             getAgent().IAgent_getModuleFeedback().debug("BPStatusMetricTracer.ITracer_startTrace():Got status as"+status);
             // Statuses are compared case-sensitively; any other value, such as a lower-case
             // "fail", leaves statusMetric at "UnknownStatus".
             if(status.equals(kFailStatus)) //FAIL
             {
                 statusMetric="Errors Per Interval";
             } 
             else if(status.equals(kCancelStatus)) //CANCEL
             {
                 statusMetric="Cancels Per Interval";
             }
             else if(status.equals(kSuspendStatus)) //SUSPEND
             {
                 statusMetric="Suspends Per Interval";
             }
             else if(status.equals(kResumeStatus)) //RESUME
             {
                 statusMetric="Resumes Per Interval";
             }
             else if(status.equals(kRestartStatus)) //RESTART
             {
                 statusMetric="Restarts Per Interval";
             }
             
             if(status.equals(kCancelStatus)) //a cancel marks the process as complete
             {
                 BPCache.setProcessComplete(true);
             }
             // post the metric only if the status is recognized
             if(!statusMetric.equals("UnknownStatus"))
             {
             // getFormattedName supplies the metric name template; only the literal
             // "{processName}" placeholder in it is substituted.
             String metricName = getFormattedName();
             
             processName= getProcessName(data);
             // quoteReplacement stops "$" or "\" in the process name from being read as group
             // references. Example: template "BP|{processName}" with process "a.b_1" and CANCEL
             // gives "BP|a.b_1:Cancels Per Interval".
             metricName= metricName.replaceAll("\\{processName\\}",
                     Matcher.quoteReplacement(processName))+":"+statusMetric; 
             getAgent().IAgent_getModuleFeedback().debug("BPStatusMetricTracer.ITracer_startTrace(),Posted Status Metric for"+metricName); 
             DataAccumulatorFactory factory = getAgent()
             .IAgent_getDataAccumulatorFactory();
             
             //  Add the incident to the metric
             factory.safeGetLongIntervalCounterDataAccumulator(metricName)
             .ILongIntervalCounterDataAccumulator_addSingleIncident();    
              }
         }
        }catch(Throwable t)
        {
            WMUtils.handleError(fAgent, "ERROR_IN_BPSTATUSMETRICTRACER", t);
        }
    }

    /**
     * Runs before the call and regardless of its outcome, so even a call that later throws or
     * reports an unrecognised status drops the cached entry.
     */
    public void ITracer_startTrace(int index, InvocationData data)
    {
        
     // Clears the cached "com_dorratra_wm_pmap" entry on entry to every probed status method.
     BPCache.remove("com_dorratra_wm_pmap");
    
    }
 
    /**
     * Builds the process name as the model id with "/" replaced by ".", then "_", then the model
     * version, with ":" replaced by "_"; for example id "a/b" and version "1:0" give "a.b_1_0".
     * The model object is invocation parameter 1 under requestFail and parameter 2 otherwise. Any
     * failure, including a null model object, reports the error and returns "UnknownProcess".
     */
    private String getProcessName(InvocationData data)
    {
  
        Object modelIdentifierObj =null;
        Method method = null;
          
        String probeMethodname = data.getProbeInformation().getProbeIdentification().getProbeMethodName();
        if(probeMethodname.equalsIgnoreCase(kMethod_requestFail)) //in this case,we're hooked on the requestFail() method
        {  
         modelIdentifierObj = data.getInvocationParameterAsObject(1);  
        }
        else
        {
             modelIdentifierObj = data.getInvocationParameterAsObject(2);
        }   
        
         String processName;
         try
         {
            String modelid = null;
            String modelversion = null;
            method = modelIdentifierObj.getClass().getMethod(kMethod_getModelId);          
            method.setAccessible(true);
            modelid = (String) method.invoke(modelIdentifierObj);
            modelid = StringUtils.replace(modelid, "/",
                    ".");
            method= null;
            method = modelIdentifierObj.getClass().getMethod(kMethod_getModelVersion);            
            method.setAccessible(true);
            modelversion = (String) method.invoke(modelIdentifierObj);
            modelversion = StringUtils.replace(modelversion, ":",
                    "_");
            modelid = modelid.concat(kUnderscore);
            processName = modelid.concat(modelversion);
            processName = StringUtils.replace(processName,
                    ":",
                    "_");
            // getProcessName runs only for recognised statuses, so BPCache holds the name from the
            // last status metric that was posted.
            BPCache.setProcessName(processName);
    
        }
        catch (Throwable t)
         {
            processName="UnknownProcess";
            WMUtils.handleError(fAgent, "ERROR_IN_BPSTATUSMETRICTRACER_PROCESS", t);
         }
        return processName;
    }

    

    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }
}
