/*
 * Removes the "CorID" entry from the process-instance variable map of the job data in invocation
 * parameter 0 when a traced call starts, and writes the map back by reflection. If the map cannot
 * be read, nothing is removed, because getVarMap logs the error and returns null.
 */
package com.dorratra.soaextension.tibcobw.correlation;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;

import java.util.HashMap;

public class TibcoRmCorrelationTracer extends CorrelationTracer 
{

	public TibcoRmCorrelationTracer(IAgent agent, 
									 AttributeListing parameters, 
									 ProbeIdentification probe,
									 Object sampleTracedObject) 
	{
        super(agent, parameters, probe, sampleTracedObject);
    }

	/**
	 * Reads the processInstanceVars field of the job data by reflection; returns null when the
	 * lookup fails.
	 */
	private HashMap getVarMap (Object jobData)
	{
		HashMap ctxMap = null;
		

		try
		{
	            ctxMap = (HashMap) TibcoReflectionCache.getF_JobData_processInstanceVars(jobData).get(jobData);
	            
		} catch ( Exception e )
		{
			fLogger.error("Exception in getProcessContextMap :" + e.toString());
		}
			return ctxMap;

	}


/**
 * Stores the map back into the same field; errors are only logged.
 */
private void setVarMap (Object jobData, HashMap varMap)
	{

		try
		{
	            TibcoReflectionCache.getF_JobData_processInstanceVars(jobData).set(jobData, varMap);
	            
		} catch ( Exception e )
		{
			fLogger.error("Exception in getProcessContextMap :" + e.toString());
		}
			return;

	}
    
    @Override
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        
        HashMap varMap = null;

        try 
        {
		Object jobData = data.getInvocationParameterAsObject(0);		
		Object ctxObj = getVarMap(jobData);
		if (ctxObj != null)
		{			
			varMap = (HashMap) ctxObj; 
		}

            /*
            * Remove Correlation Id from the job's process variables
            */


            if (varMap != null && varMap.containsKey("CorID"))
            {
        		// Only the CorID entry is removed; other process variables are kept and the map is
        		// written back.
        		varMap.remove("CorID");
        		
        		setVarMap(jobData,varMap);

			fLogger.debug("TibcoRmCorrelationTracer Correlation Information removed");
            }
           
    	}
        catch (Throwable exception) {
         	      fLogger.error("Error on Removing the Crossprocess data: " + Thread.currentThread().getName() + "     " +
    			 exception);        }
    }
}
