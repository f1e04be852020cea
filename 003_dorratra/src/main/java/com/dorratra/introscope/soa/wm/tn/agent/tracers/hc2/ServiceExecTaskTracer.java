/*
 * Tracks documents through service execution tasks by calling the invocation object's methods
 * reflectively. On start it turns on the activity error log in WmCache. For the "invoke" method it
 * also reads a "CorID" value from the object's input data and, if one is found, constructs a
 * CorrelationId from it. On finish it repeats that correlation lookup and stops there for
 * "invoke". For any other method it takes the start time from the document envelope's timestamp
 * and the end time from the master clock, then updates a responses-per-interval counter and an
 * average response time metric. Both metrics live in repositories shared through the global
 * gatherer.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.CorrelationId;
import com.dorratra.introscope.soa.wm.tn.agent.util.WmCache;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Extends the tracer factory base directly, so no blame-point start or finish logic runs; all
 * metric work happens in the two trace callbacks below.
 */
public class ServiceExecTaskTracer extends ASingleInstanceTracerFactory
{

    // method names looked up reflectively.
    public static final String kMethodNameGetTimestamp = "getTimestamp";
    /**
     * These are passed to getMethod with no parameter types, so they must name public no-argument
     * methods on the invocation object and on its envelope.
     */
    public static final String kMethodNameGetBizDocEnvelope = "getBizDocEnvelope";
    public static final String kMethodNameDone = "done";
    public static final String kMethodNameFail = "fail";
    
    /**
     * Holds the repository most recently chosen for each metric; every finish overwrites it, and
     * the update itself uses the local choice.
     */
    private final AtomicReference<IRepository> fRPIRep = new AtomicReference();    
    private final AtomicReference<IRepository> fARTRep = new AtomicReference();

    public ServiceExecTaskTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeId,
            Object sampleTracedObject)
    {
        super(agent, parameters, probeId, sampleTracedObject);
    }
    
    /**
     * Loads without initializing, first through the thread context loader, then through the
     * default loader only if that threw. If both fail it tries the invocation object's own loader,
     * and it returns null when all three fail.
     */
    private Class getClassInstance(String className, InvocationData data){
 	   Class clsIData =null; 
 	   try
        {
            //Lets try Thread Context ClassLoader
            clsIData = Class.forName(className, false, Thread.currentThread()
                    .getContextClassLoader());
        }
        catch (Exception e)
        {
            try
            {
                // Just try Default ClassLoader
                clsIData = Class.forName(className);
            }
            catch (Exception cnf1)
            {
         
            }
        }
 	   if(clsIData == null){
 		  try
          {
 		   clsIData = Class.forName(className, false,
                  data.getInvocationObject().getClass().getClassLoader());
          }
          catch (Exception cnf1)
          {
       
          } 
 	   }
 	   return clsIData;
    }
    public void ITracer_finishTrace(int tracerIndex, InvocationData invocationData)
    {
        try
        {
        	String strProbeMethod = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName(); 
        	Object objInvocationObject = invocationData.getInvocationObject();
        	try {
				// Reflection keeps the webMethods data classes out of the compile-time
				// dependencies; a missing method or class throws here and is handled by the catch
				// below.
				Object objOutputData = objInvocationObject.getClass().getMethod("getInputData").invoke(
						objInvocationObject);
				Class clsIData = getClassInstance("com.wm.data.IData",invocationData);
				Class clsValuesEmulator = getClassInstance("com.wm.data.ValuesEmulator", invocationData);				
				// The ValuesEmulator get method is invoked with a null receiver, so it must be
				// static; it yields the value stored under "CorID", or null when there is none.
				Method mtGetValuesEm = clsValuesEmulator.getMethod("get", clsIData, String.class); 
				Object objCorIdFound = mtGetValuesEm.invoke(null, objOutputData, "CorID");
				if(objCorIdFound != null){
					String cacheCorrelationId = objCorIdFound.toString();
			        this.getAgent().IAgent_getModuleFeedback().debug("ServiceExecTaskTracer.ITracer_finishTrace() cacheCorrelationId:"+cacheCorrelationId);
			        // The CorrelationId is constructed only for its side effect, and the instance
			        // is discarded.
			        new CorrelationId(cacheCorrelationId,true);		        			
				}										
				// For "invoke" only the correlation ID is handled and no timing metric is
				// recorded. If the lookup above throws, the catch below returns for "invoke" too.
				if(strProbeMethod.equals("invoke"))
				{
					return;
				}				
			}
            catch (Exception e)
	        {
	            // After a failed lookup, only "invoke" stops here; every other method still goes
	            // on to the timing metrics.
	            this.getAgent().IAgent_getModuleFeedback().error(e);
	            if(strProbeMethod.equals("invoke"))
	            {
	                return;
	            }
	        }
			// The envelope timestamp is the start time, so the measured time runs from that
			// timestamp to now. For example, a timestamp of 10:00:00.000 and a clock reading of
			// 10:00:02.500 give a responsetime of 2500 ms.
			Object objBizdocEnvelope =objInvocationObject.getClass().getMethod(kMethodNameGetBizDocEnvelope).invoke(
									objInvocationObject);
			Object objSQLTimestamp = objBizdocEnvelope.getClass().getMethod(kMethodNameGetTimestamp).invoke(
									objBizdocEnvelope);

            // A value that is not a Timestamp throws ClassCastException; the outer catch then
            // skips both metrics for this call.
            Timestamp startTimestamp = (java.sql.Timestamp) objSQLTimestamp;                       
            long startTime = startTimestamp.getTime();                        
            long endTime = MasterClock.currentTimeMillis();
            /* Calculate the Response Time of Each Document Service */
            long responsetime=endTime-startTime;
            this.getAgent().IAgent_getModuleFeedback().debug("ServiceExecTaskTracer.ITracer_finishTrace()responsetime is "+responsetime);

            String componentname =formatParameterizedName(invocationData);
            /* Record the RPI Metric */
            String strRPIMetricname =componentname+":"+"Responses Per Interval";
            AgentMetric rpiMetric = this.getDataAccumulatorFactory().safeGetMetricOfType(strRPIMetricname,
                    8194, "Invalid Names:Invalid name given for a long interval counter metric");
            IRepository newRpi = BlamePointTracer.getCountQueuedRepository(true);
            // A non-null result is a repository already registered for this metric, and it is used
            // in place of the new one. This way every finish shares one repository per metric
            // name.
            IRepository prevRpi = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(rpiMetric, newRpi);
                        
            if (prevRpi != null)
            {                
                fRPIRep.set(prevRpi);
            }
            else
            {
                fRPIRep.set(newRpi);
            }
            // The repository chosen above is updated directly rather than read back from the shared reference.
            (prevRpi != null ? prevRpi : newRpi).update(BlamePointTracer.getIncreaser(), 0, startTime, endTime);      
            /* Record the ART Metric */
            String strARTMetricname =componentname+":"+"Average Response Time (ms)";
            // The duration metric is fed the computed responsetime through the updater, while the
            // counter above only gets an increment.
            AgentMetric artMetric = this.getDataAccumulatorFactory().safeGetMetricOfType(strARTMetricname,
                     1025, "Invalid Names:Invalid name given for an integer duration metric");            
            IRepository newArt = BlamePointTracer.getAverageMetricRepository();
            IRepository prevArt = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(artMetric, newArt);
            if (prevArt != null)
            {
                fARTRep.set(prevArt);
            }
            else
            {
                fARTRep.set(newArt);
            }
            (prevArt != null ? prevArt : newArt).update(BlamePointTracer.getUpdater(), responsetime, startTime, endTime);              
        }
        catch (Exception e)
        {
            // Only the message is logged. If the failure happens after the counter update, that
            // call is counted but adds no response time.
            getAgent().IAgent_getModuleFeedback().error(e.getMessage());
         
        }
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData invocationData)
    {
    	// Enabled before the method-name check, so every probed method turns it on, even if the
    	// steps below fail.
    	WmCache.enableActivityErrorLog(true);
    	try
        {

       	 String strProbemethodName = invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName(); 
       	 // A null method name skips the correlation lookup entirely.
       	 if(strProbemethodName!=null){
       		if(strProbemethodName.equals("invoke")){
       			Object objInvocationObject = invocationData.getInvocationObject();
            	try {
					Object objOutputData = objInvocationObject.getClass().getMethod("getInputData").invoke(
							objInvocationObject);
					Class clsIData = getClassInstance("com.wm.data.IData",invocationData);
					Class clsValuesEmulator = getClassInstance("com.wm.data.ValuesEmulator", invocationData);				
					Method mtGetValuesEm = clsValuesEmulator.getMethod("get", clsIData, String.class); 
					Object objCorIdFound = mtGetValuesEm.invoke(null, objOutputData, "CorID");
					if(objCorIdFound != null){
						String cacheCorrelationId = objCorIdFound.toString();
				        this.getAgent().IAgent_getModuleFeedback().debug("ServiceExecTaskTracer.ITracer_finishTrace() cacheCorrelationId:"+cacheCorrelationId);
				        new CorrelationId(cacheCorrelationId,true);		        			
					}						
				}
                catch (Exception e)
    	        {
    	            this.getAgent().IAgent_getModuleFeedback().error(e);
    	        }
       		}
       	 }
        }catch(Exception e)
        {
        	e.printStackTrace();
        }

    }


    /**
     * No reentrancy level is set, so nested calls are not filtered by this factory.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
    {
        return ReentrancyLevel.kNone;
    }

    /**
     * This method indicates that the tracerfactory has been shutoff or not
     * 
     * @return whether the tracerfactory has been shutoff or not
     */
    public boolean ITracerFactory_isShutoff()
    {
        return false;
    }

}
