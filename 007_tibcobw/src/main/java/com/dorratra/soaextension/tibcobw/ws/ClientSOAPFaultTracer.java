/*
 * Records failures of an outbound web service call made by the traced method. ITracer_startTrace
 * pushes the call's formatted resource name onto the agent's component tracer, and
 * ITracer_finishTrace pops it, so the two must pair up for each call. When the call threw,
 * finishTrace first looks for SOAP fault text on the exception's data object. If it finds any, it
 * reports that text and counts it under the formatted metric name. It then reports the exception
 * itself and counts it under the resource's "Errors Per Interval" counter, so a faulting call is
 * reported twice.
 */
package com.dorratra.soaextension.tibcobw.ws;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Method;

public class ClientSOAPFaultTracer extends ASingleMetricTracerFactory {
	
	/**
	 * True when the fault data of the call's exception has a text: a SOAP fault.
	 */
	public boolean soapFlag = false;
	
	public ClientSOAPFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	/**
	 * Counters in ITracer_finishTrace are fetched by name from getDataAccumulatorFactory(), not
	 * from this method.
	 */
	protected IDataAccumulator createDataAccumulator(String name) {
		return null;
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		String ObjString = null;
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		try {
			String parameterizedResource = formatParameterizedResource(data);
			// Runs before any check, so the component added in ITracer_startTrace is removed even
			// when a later step throws into the catch blocks below.
			getAgent().IAgent_getComponentTracer().removeComponent(parameterizedResource);
			
            if (data.hasInvocationThrownException()) {
                Object thrownException = data.getInvocationThrownException();

                //Begin Soap Fault Section
                Object xData = TibcoReflectionCache.getM_getData(thrownException);
                // A data object on the exception with a fault text is a SOAP fault.
                if (xData != null){
                	Method getStringValue = TibcoReflectionCache.getM_Attribute_getStringValue(xData);	
                	// This is a reflective call with no arguments. A null result leaves ObjString
                	// null and skips the fault branch. A non-String result fails the cast and goes
                	// to the last catch, which skips both counters.
                	Object objInfo = getStringValue.invoke(xData,KConstants.EMPTY_OBJECT_ARRAY);
            	    if (objInfo !=null){    	    	
            	    	ObjString = (String) objInfo;
            	    }
            	    boolean soapFlag;
            	    if (ObjString!=null){
            	    	soapFlag=true;            	  
            	    } else{
            	    	soapFlag=false;
            	    }
            	    if (soapFlag){
            	    	// For resource "R" and fault text "bad input", this gives "SOAP Fault: R:
            	    	// bad input".
            	    	String errorMessage = "SOAP Fault: " + parameterizedResource + ": " + ObjString;
            	    	if(isDebugEnabled){TibcoBWUtils.getLogger().debug("ClientSOAPFaultTracer - SOAP Fault Message: " + errorMessage);}
            	    	// A boundary error is noted only when the error snapshot feature reports
            	    	// the message as flagged.
            	    	if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
            	    		getAgent().IAgent_getComponentTracer().noteBoundaryError();
            	    	}  
            	    	String parameterizedName = formatParameterizedName(data);
            	    	// Counted only for calls whose exception carried fault text.
            	    	getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(parameterizedName).ILongIntervalCounterDataAccumulator_addSingleIncident();
            	    }      	   
                //End Soap Fault Section
                }
                
                // Any thrown object that is not a Throwable raises ClassCastException here, and
                // the last catch then handles it, so the error counter below is not bumped.
                Throwable throwable = (Throwable)thrownException;
                // For example, an IOException with message "timeout" on resource "R" gives "R:
                // java.io.IOException: timeout"; a null message shows as "null".
                String errorMessage = parameterizedResource + ": "  + throwable.getClass().getName() + ": " + throwable.getMessage();
                if(isDebugEnabled){TibcoBWUtils.getLogger().debug("ClientSOAPFaultTracer - Error Message: " + errorMessage);}
                if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
                	getAgent().IAgent_getComponentTracer().noteBoundaryError();                
                }
                
    			// Bumped for every thrown exception, SOAP fault or not, under the resource name
    			// followed by ":Errors Per Interval".
    			getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(parameterizedResource + ":" + "Errors Per Interval").ILongIntervalCounterDataAccumulator_addSingleIncident();
    			
            }			
		} catch (ESEException ESExcept) {
			// An ESEException from the counter calls is reported through the assertion helper as a
			// metric type conflict instead of going to handleError.
			Assertion.wilyFail("Metric type conflict");
		} catch (Throwable bomb) {
			// Any other failure, including reflection and cast errors, goes to the shared error
			// handler under this tracer's key and never leaves finishTrace.
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_CLIENT_SOAPFAULT_TRACER", bomb);
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String parameterizedResource = formatParameterizedResource(data);
		// Must be matched by the removeComponent call in ITracer_finishTrace, which uses the same
		// formatted resource name.
		getAgent().IAgent_getComponentTracer().addComponent(parameterizedResource);	
	}
	
}
