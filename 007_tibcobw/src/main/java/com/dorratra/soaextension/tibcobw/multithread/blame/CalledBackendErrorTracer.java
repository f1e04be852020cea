/*
 * Counts errors of traced backend calls against the frontend that started the transaction. When
 * the MBBS switch is on, the call runs on a Tibco engine thread and the invocation has thrown, the
 * tracer looks up the frontend stored in the multi-boundary collector under the current
 * correlation ID. It then adds one incident to three interval counters: the frontend's
 * called-backend error count, the global backend error count and the frontend's own error count.
 * Starting a trace does nothing, and the tracer's own accumulator is null, so all output goes
 * through these explicit factory calls.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

public class CalledBackendErrorTracer extends ASingleMetricTracerFactory implements KConstants{

	public CalledBackendErrorTracer(IAgent agent,
			AttributeListing parameters, ProbeIdentification probe,
			Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	/**
	 * No accumulator of its own, because the counters in finishTrace are looked up by name each
	 * time.
	 */
	protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
		return null;
	}

	public void ITracer_startTrace(int paramInt, InvocationData data) {
	}

	public void ITracer_finishTrace(int paramInt, InvocationData data) {
		if ( TibcoBWUtils.isMBBSEnabled() && TibcoBWUtils.isTibcoEngineThread() ) {

			if ( data.hasInvocationThrownException() ) {
				
				String componentString = null;
				String frontend;
				// The correlation ID from the cross-process cache is the key under which the
				// frontend was stored for this transaction.
				String correlation_Id=this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
				MultiBoundaryBlameStackFeature blameStackFeature = MultiBoundaryBlameStackFeature.instance.get();
				frontend = blameStackFeature.getCollector().getFrontend(correlation_Id);
				if(frontend != null){
					// componentString is formatted here; the debug message below formats the
					// backend name on its own.
					componentString = formatParameterizedResource(data);
				// With frontend "F" and backend "B", the metrics are "F|Called Backends|B:Errors
				// Per Interval", "Backends|B:Errors Per Interval" and "F:Errors Per Interval".
				StringBuilder backendErrorsSuffix = new StringBuilder();
				backendErrorsSuffix.append(componentString);
				backendErrorsSuffix.append(":");
				backendErrorsSuffix.append("Errors Per Interval");
			
				StringBuilder backendErrorsMetric = new StringBuilder("Backends|");
                backendErrorsMetric.append(backendErrorsSuffix);
                
               StringBuilder sbCalledBackend = new StringBuilder();
                sbCalledBackend.append(frontend);
                sbCalledBackend.append("|Called Backends|");
                sbCalledBackend.append(backendErrorsSuffix);

				StringBuilder sbFrontend = new StringBuilder();
				sbFrontend.append(frontend);
				sbFrontend.append(":");
				sbFrontend.append("Errors Per Interval");
				try{
				// If one accumulator call throws, the remaining increments are skipped and only an
				// error is logged. The exception does not reach the traced code.
				getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(sbCalledBackend.toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
				getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(backendErrorsMetric.toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
				getDataAccumulatorFactory().safeGetFrontendLongIntervalCounterDataAccumulator(sbFrontend.toString()).ILongIntervalCounterDataAccumulator_addSingleIncident();
				}catch(Exception exception){
					TibcoBWUtils.getLogger().error(new StringBuilder("Could not propagate the errors metric from backends to frontend").append(exception.toString()).toString());
				}
			}else{

				// With no frontend, no counters change, and the backend name is formatted only
				// when debug logging is on.
				if ( TibcoBWUtils.getLogger().isDebugEnabled() ) {
					StringBuilder sb = new StringBuilder();
					sb.append("CalledBackendErrorTracer:: Could not find the frontend for error propagation for backend");
					sb.append(formatParameterizedResource(data));
					TibcoBWUtils.getLogger().debug(sb.toString());
				}
			}


			}

		}

	}
}
