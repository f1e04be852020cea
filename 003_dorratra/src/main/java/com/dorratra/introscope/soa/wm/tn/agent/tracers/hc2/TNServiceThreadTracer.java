/*
 * Times invocations whose reflected "service" field names wm.tn.route:invokeWrapper, and reports
 * them as an average response time metric and a responses-per-interval metric. ITracer_startTrace
 * reads that field, stores a "tn-service-thread" flag of Y or N in the InvocationData, and records
 * a wall-clock start only on a match. ITracer_finishTrace reads the same flag from the same
 * InvocationData, so start must run first; on Y it builds both metric names from the parameterized
 * component name. For each metric, a repository is registered in the global gatherer if absent,
 * and whichever one is registered is updated.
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
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

public class TNServiceThreadTracer extends ASingleInstanceTracerFactory{

	
	public TNServiceThreadTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * Holds the responses-per-interval repository last used by ITracer_finishTrace; the ART field
	 * below does the same for average response time.
	 */
	private final AtomicReference<IRepository> fRPIRep = new AtomicReference<IRepository>();
    private final AtomicReference<IRepository> fARTRep = new AtomicReference<IRepository>();
    
    /**
     * Looks for "service" on the runtime class, then on its direct superclass only; if neither
     * declares it, NoSuchFieldException reaches ITracer_startTrace's catch and no flag is stored.
     */
    private Field getServiceField(Object objInvocationObject) throws SecurityException,
	NoSuchFieldException {
		Field fldService = null;
		try
		{
            fldService = objInvocationObject.getClass().getDeclaredField("service");
		}
		catch(NoSuchFieldException e)
		{
			// Field declared on the superclass
			fldService = objInvocationObject.getClass().getSuperclass().getDeclaredField("service");
		}
    			
		return fldService;
	}
    
	public void ITracer_startTrace(int tracerIndex,
			InvocationData data) {
		try
		{
			
			Object objInvocationObject = data.getInvocationObject();
			Field fldNSService = getServiceField(objInvocationObject);
			// Needed because the field may be non-public; without it the get below throws
			// IllegalAccessException.
			fldNSService.setAccessible(true);
			
			Object objNSName = fldNSService.get(objInvocationObject);
			
			// A null service or any other name stores N, so finishTrace records nothing and no
			// start time is taken.
			if(objNSName == null || !objNSName.toString().equals("wm.tn.route:invokeWrapper"))
			{
				WMUtils.getLogger().debug("TNServiceThreadTracer.Does not match NSName as wm.tn.route:invokeWrapper..Hence return");
				data.put("tn-service-thread", "N");
				return;
			}
			
			data.put("tn-service-thread", "Y");

			// Stored only for matches, so the elapsed time read in finishTrace covers this call
			// alone.
			data.storeWallClockStartTime();
		}
		catch (Exception e)
		{
			// On any failure no flag is stored, and finishTrace treats the missing flag like N.
			e.printStackTrace();
		}
	}
	
	public void ITracer_finishTrace(int tracerIndex,
			InvocationData data) {
		String isTNServiceThread = (String)data.get("tn-service-thread");
		// The null check covers invocations where startTrace threw before storing a flag.
		if(isTNServiceThread != null && isTNServiceThread.equals("Y"))
		{
			long responseTime = data.getWallClockElapsedTime();
			long startTime = data.getWallClockStartTime();
	        long endTime = data.getWallClockFinishTime();
	        // Prefix of both metric names; for a component name "TN|Route" the first metric
	        // becomes "TN|Route:Average Response Time (ms)".
	        String componentname = this.formatParameterizedName(data);
	        WMUtils.getLogger().debug("TNServiceThreadTracer.ITracer_finishTrace():"+data.getProbeInformation().getTracerCount());
	        
	        //Collect metric for ART
            String strARTMetricname = componentname + ":" + "Average Response Time (ms)";
            AgentMetric artMetric = getDataAccumulatorFactory().safeGetMetricOfType(strARTMetricname,
                    1025,
                    "Invalid Names:Invalid name given for an integer duration metric");
    		IRepository newArt = BlamePointTracer.getAverageMetricRepository();
            // A non-null result is taken as an existing repository and used instead of newArt, so
            // concurrent first calls all update the same one.
            IRepository prevArt = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(artMetric, newArt);
    		if (prevArt != null) {
    			fARTRep.set(prevArt);
    		}
    		else {
    			fARTRep.set(newArt);
    		}
    		(prevArt != null ? prevArt : newArt).update(BlamePointTracer.getUpdater(), responseTime, startTime, endTime);

    		
    		//Collect Responses per interval
            String strRPIMetricname = componentname + ":" + "Responses Per Interval";
    		AgentMetric rpiMetric = getDataAccumulatorFactory().safeGetMetricOfType(strRPIMetricname,
        			8194, "Invalid Names:Invalid name given for a long interval counter metric");
      		IRepository newRpi = BlamePointTracer.getCountQueuedRepository(true);
        	// Same registration as above; the update passes 0L as the value with the increaser, so
        	// each finished match adds one response to the interval count.
        	IRepository prevRpi = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(rpiMetric, newRpi);
        	if (prevRpi != null) {
        		fRPIRep.set(prevRpi);
        	}
        	else {
        		fRPIRep.set(newRpi);
        	}
        	(prevRpi != null ? prevRpi : newRpi).update(BlamePointTracer.getIncreaser(), 0L,
					startTime, endTime);
		}
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
