/*
 * Counts every completed call of the traced method, and reports a SOAP fault when the call's first
 * argument carries fault text. ITracer_startTrace pushes the formatted resource name onto the
 * agent's component tracer, and ITracer_finishTrace pops it before examining the call, so the two
 * must pair up. The fault text is read by reflection from argument 0, and only when the invocation
 * object is non-null.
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

public class SOAPFaultTracer extends ASingleMetricTracerFactory {
	
	public SOAPFaultTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		// Per call, so an earlier call's fault text is never reported again
		String ObjString = null;
		try {
			String parameterizedResource = formatParameterizedResource(data);
			// Done first, so the add from ITracer_startTrace is undone even if a later step fails
			// into the catch blocks.
			getAgent().IAgent_getComponentTracer().removeComponent(parameterizedResource);
			
			Object bwInvocationObject = data.getInvocationObject();
			
			if(bwInvocationObject != null) {
				// Argument 0 is taken as the fault node, and its string value becomes the fault
				// text.
				Object xNode = data.getInvocationParameterAsObject(0);

			    if(xNode != null){
			    	Method getStringValue = TibcoReflectionCache.getM_Attribute_getStringValue(xNode);	
			    	// This reflective call takes no arguments. A null result means no fault is
			    	// reported, though the call is still counted below.
			    	Object objInfo = getStringValue.invoke(xNode,KConstants.EMPTY_OBJECT_ARRAY);
			    	if (objInfo !=null){    	    	
			    		ObjString = (String) objInfo;
			    	}
			    }
			}

			if (ObjString!=null){
				String errorMessage = "SOAP Fault: " + parameterizedResource + ": " + ObjString;
				if(isDebugEnabled){TibcoBWUtils.getLogger().debug("SOAP Fault Message: " + errorMessage);}
				// A boundary error is noted only when the snapshot feature flags the message.
				if (ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage)) {
					getAgent().IAgent_getComponentTracer().noteBoundaryError();
				  } 
			}
            
        	String parameterizedName = formatParameterizedName(data);
			// Runs for each call that reaches it, with or without fault text, so this counter
			// tracks calls rather than faults.
			getDataAccumulatorFactory().getLongIntervalCounterDataAccumulator(parameterizedName).ILongIntervalCounterDataAccumulator_addSingleIncident();
            
		} catch (ESEException ESExcept) {
			// An ESEException from the counter is reported as a metric type conflict through the
			// assertion helper.
			Assertion.wilyFail("Metric type conflict");
		} catch (Throwable bomb) {
			// Other failures, such as a non-String fault value, go to the shared handler; the
			// counter is skipped when the failure comes before it.
			TibcoBWUtils.handleError(getAgent(), "ERROR_IN_SOAPFAULTTRACER", bomb);
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		String parameterizedResource = formatParameterizedResource(data);
		getAgent().IAgent_getComponentTracer().addComponent(parameterizedResource);	
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return super.ITracerFactory_isShutoff();
	}

	@Override
	protected IDataAccumulator createDataAccumulator(String name) {
		return null;
	}
	
}
