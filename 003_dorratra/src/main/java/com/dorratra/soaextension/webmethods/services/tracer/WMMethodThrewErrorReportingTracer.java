package com.dorratra.soaextension.webmethods.services.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.metric.ESEException;
import com.dorratra.soaextension.webmethods.services.ServiceFilter;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * For interesting services, tracks the executing component and records any exception the service
 * throws as an error and an incident.
 */
public class WMMethodThrewErrorReportingTracer extends
		ASingleMetricTracerFactory {
	public WMMethodThrewErrorReportingTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	// -----------------------------------
	// INativeTracer interface methods
	// -----------------------------------

	public final void ITracer_startTrace(int tracerIndex, InvocationData data) {

		try {
			// Checking to see if this service is interesting
			Object invObj = data.getInvocationObject();
			// Only interesting services push a component, and finishTrace applies the same check
			// before popping.
			if ((invObj != null)
					&& ServiceFilter.isServiceInteresting(invObj.toString(),
							null)) {
				String component = formatParameterizedResource(data);
				getAgent().IAgent_getComponentTracer().addComponent(component);
			}
		} catch (Throwable bomb) {
			WMUtils
					.handleError(getAgent(), "ERROR_IN_FAULT_TRACER",
							bomb);
		}

	}

	// -----------------------------------
	// Invocation interface methods
	// -----------------------------------

	@Override
	protected final IDataAccumulator createDataAccumulator(
			String formattedMetricName) {
		return null;
	}

	public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		try {
			// Checking to see if this service is interesting
			Object invObj = data.getInvocationObject();
			if ((invObj != null)
					&& ServiceFilter.isServiceInteresting(invObj.toString(),
							null)) {
				// Built the same way as in startTrace, so the removed component matches the one
				// added.
				String component = formatParameterizedResource(data);

				// remove the component from the agent keeping track of which
				// is executing so that an exception will know where to
				// attribute its blame
				getAgent().IAgent_getComponentTracer()
						.removeComponent(component);

				// Now check if the service threw an exception, if yes then flag
				// as error in WILY Error Triage Feature
				if (data.hasInvocationThrownException()) {
					Throwable error = data.getInvocationThrownException();
					String name = formatParameterizedName(data);
					String errorMessage = error.getMessage();
					// A null or empty message becomes "<component>::Error Occured".
					if (errorMessage != null) {
						if (errorMessage.equals("")) {
							errorMessage = component+"::"+"Error Occured";
						}
					} else {
						errorMessage = component+"::"+"Error Occured";
					}
					boolean recordError =
							ErrorSnapshotFeatureFactory
									.flagErrorInManagedApplication(errorMessage);
					// Only the boundary error depends on the snapshot being accepted. The incident
					// below is counted for every thrown exception.
					if (recordError) {
						getAgent().IAgent_getComponentTracer()
						.noteBoundaryError();
					}
					// record an incident - this will feed the appropriate
					// dashboard views
					getDataAccumulatorFactory()
							.getLongIntervalCounterDataAccumulator(name)
							.ILongIntervalCounterDataAccumulator_addSingleIncident();
				}
			}
		} catch (ESEException e) {
			// A metric name already registered with another type is reported as a metric type
			// conflict.
			Assertion.wilyFail("Metric type conflict" + e.getMessage());
		} catch (Throwable bomb) {
			WMUtils
					.handleError(getAgent(), "ERROR_IN_FAULT_TRACER",
							bomb);
		}
	}

}
