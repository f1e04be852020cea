/*
 * At the end of each traced call, looks up the errors collected in WmTNRoutingBlameStack under the
 * error_cls parameter. If any are present, it flags the first message and counts one incident on
 * the ParentResource metric, with "WebMethods|Trading Networks" added as a component only for that
 * span. It then always counts one incident on the formatted parameterized name. Starting a trace
 * does nothing.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.util.properties.AttributeListing;

import java.util.Vector;

public class BizDocRecognizeTracer extends ASingleInstanceTracerFactory {

	public BizDocRecognizeTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		String error_cls = getParameter("error_cls");
		String parentname = getParameter("ParentResource");
		Vector<String> lstErrors = WmTNRoutingBlameStack.getErrors(error_cls);
		String defDocumentTyperesource = "WebMethods|Trading Networks";
		
		if(lstErrors != null){
			// The component is added before flagging and counting and removed after, so both
			// happen while it is present. A failure in the counter is caught, so the removal still
			// runs.
			getComponentTracer().addComponent(defDocumentTyperesource);	
						
			/* if the transaction has the error set it by calling flag error method */
			String errorMessage = lstErrors.get(0);
			// Only the first collected message is flagged, however many the list holds.
			ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
			try {
				getDataAccumulatorFactory()
						.getLongIntervalCounterDataAccumulator(parentname)
						.ILongIntervalCounterDataAccumulator_addSingleIncident();
			} catch (Exception e) {
				e.printStackTrace();
			}
			getComponentTracer().removeComponent(defDocumentTyperesource);
		} 

		// This count runs on every finish, with or without errors; three finished calls give three
		// incidents.
		String name = formatParameterizedName(data); 
		try {
			getDataAccumulatorFactory()
					.getLongIntervalCounterDataAccumulator(name)
					.ILongIntervalCounterDataAccumulator_addSingleIncident();
		} catch (BadlyFormedNameException e) {
			e.printStackTrace();
		} catch (ConflictingTypesException e) {
			e.printStackTrace();
		}
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		return false;
	}
}
