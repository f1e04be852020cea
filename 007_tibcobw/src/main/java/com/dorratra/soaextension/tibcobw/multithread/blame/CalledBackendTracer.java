/*
 * Blame-point tracer that files each backend call under the frontend that began the transaction.
 * It renames the component to "<frontend>|Called Backends|<component>" before the superclass
 * records its metrics. At start, the frontend is looked up in the multi-boundary collector by
 * correlation ID and stored in the invocation data. At finish, it is read back from that data
 * rather than from the collector. When no frontend is found, the superclass start and finish are
 * skipped, so no metrics are recorded for that call, only logs. Each accumulator factory method
 * returns the backend variant from the data accumulator factory.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.BlamePointTracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.properties.AttributeListing;

public class CalledBackendTracer extends BlamePointTracer implements KConstants {

	public CalledBackendTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected void doFinishBlamePointTrace(int paramInt, InvocationData data, String component) {
		// Same two checks as at start, in the other order. Both must hold for start and finish to
		// pair up.
		if ( TibcoBWUtils.isMBBSEnabled() && TibcoBWUtils.isTibcoEngineThread() ) {
			boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled(); //Log Only when debug is enabled for perf.

			// This is the name that doDStartBlamePointTrace stored. It is null when start found no
			// frontend or did not pass its checks, and then finish skips the superclass too.
			String frontend = (String) data.get("com.dorratra.soaextension.frontend.name");
			if(frontend != null){				       

				StringBuilder sb = new StringBuilder();
				sb.append(frontend);
				sb.append("|Called Backends|");
				sb.append(component);

				// For example, frontend "OrderProcess" and component "DB" become
				// "OrderProcess|Called Backends|DB", the same string start passed to the
				// superclass.
				component = sb.toString();
				// The superclass is called only when a frontend exists, matching start, so a
				// finish never runs without its start.
				super.doFinishBlamePointTrace(paramInt, data, component);	

				if(isDebugEnabled){
					StringBuilder debugSB = new StringBuilder();
					debugSB.append("CalledBackendTracer::doFinishBlamePointTrace,Frontend: ");
					debugSB.append(frontend);
					debugSB.append(" , Backend: ");
					debugSB.append(component);
					debugSB.append(" , Thread: ");
					debugSB.append(Thread.currentThread().getName());

					TibcoBWUtils.getLogger().debug(debugSB.toString());
				}
			}else{

				if(isDebugEnabled){
					StringBuilder debugSB = new StringBuilder();
					debugSB.append("CalledBackendTracer::doFinishBlamePointTrace,Frontend: Not Available , Backend: ");
					debugSB.append(component);
					debugSB.append(" , Thread: ");
					debugSB.append(Thread.currentThread().getName());

					TibcoBWUtils.getLogger().debug(debugSB.toString());
				}
			}

		}
	}

	/**
	 * Empty overrides: the superclass's blame stack add and remove calls do nothing for this
	 * tracer.
	 */
	protected void addComponentToBlameStack ( String component, InvocationData data ) {
	}

	protected void removeComponentFromBlameStack ( String component, InvocationData data ) {
	}

	protected void doStartBlamePointTrace(int paramInt, InvocationData data, String component) {
		// Keeps the plain backend name for the warning below, since component is reassigned to the
		// prefixed form.
		String backend = component;

		if ( TibcoBWUtils.isTibcoEngineThread() && TibcoBWUtils.isMBBSEnabled() ) {
			boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled(); //Log Only when debug is enabled for perf.
			String correlation_Id=this.getComponentTracer().getCrossProcessDataCache().getCorrelationID();
			String frontend;
			MultiBoundaryBlameStackFeature blameStackFeature = MultiBoundaryBlameStackFeature.instance.get();	
			// The frontend is taken from the collector by correlation ID, not from the current
			// blame stack.
			frontend = blameStackFeature.getCollector().getFrontend(correlation_Id);
			if(frontend != null){

				/*
				 * Set The frontend name in the data object.
				 * This is done because , the frontend will still be there, but the pushFrontend which sets it in the collector might get removed at the time of end trace.
				 * So ensures that the data remains with the tracer data.
				 */
				data.put("com.dorratra.soaextension.frontend.name", frontend);
				
				StringBuilder sb = new StringBuilder();
				sb.append(frontend);
				sb.append("|Called Backends|");
				sb.append(component);
				component = sb.toString();

				super.doStartBlamePointTrace(paramInt, data, component);	
				if(isDebugEnabled){
					StringBuilder debugSB = new StringBuilder();
					debugSB.append("CalledBackendTracer::doStartBlamePointTrace,Frontend: ");
					debugSB.append(frontend);
					debugSB.append(" , Backend: ");
					debugSB.append(component);
					debugSB.append(" ,CorrelationID: ");
					debugSB.append(correlation_Id);
					debugSB.append(" , Thread: ");
					debugSB.append(Thread.currentThread().getName());

					TibcoBWUtils.getLogger().debug(debugSB.toString());
				}

			}else{
				MultiBoundaryBlameStackFeature blameFeature = MultiBoundaryBlameStackFeature.instance.get();
				// Warn only for the first missing frontend to reduce log spam
				int frontEndErrCount = blameFeature.getCollector().getFrontendErrorCount();
				if(frontEndErrCount < 1){
					TibcoBWUtils.getLogger().warn( new StringBuilder().append("No Frontend available for Backend: ").append(backend).toString());
				}
				// Noted on every miss, whether or not a warning was logged.
				blameFeature.getCollector().noteFrontendError();
				if(isDebugEnabled){
					StringBuilder debugSB = new StringBuilder();
					debugSB.append("CalledBackendTracer::doStartBlamePointTrace,Frontend: Not Available , Backend: ");
					debugSB.append(component);
					debugSB.append(" ,CorrelationID: ");
					debugSB.append(correlation_Id);
					debugSB.append(" , Thread: ");
					debugSB.append(Thread.currentThread().getName());

					TibcoBWUtils.getLogger().debug(debugSB.toString());
				}
			}
		}
	}

	@Override
	protected IIntegerAggregatingDataAccumulator  createTimerDataAccumulator(String formattedMetricName) {
		return getDataAccumulatorFactory().safeGetBackendIntegerAverageDataAccumulator(formattedMetricName);
	}

	@Override
	protected ILongIntervalCounterDataAccumulator  createPerIntervalDataAccumulator(String formattedMetricName) {
		// Both the per-interval count and the error count use backend long interval counters.
		return getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(formattedMetricName);
	}

	@Override
	protected IIntegerFluctuatingCounterDataAccumulator  createConcurrentInvocationDataAccumulator(String formattedMetricName) {
		return getDataAccumulatorFactory().safeGetBackendIntegerFluctuatingCounterDataAccumulator(formattedMetricName);
	}

	@Override
	protected ILongIntervalCounterDataAccumulator createErrorsDataAccumulator(String formattedMetricName) {
		return getDataAccumulatorFactory().safeGetBackendLongIntervalCounterDataAccumulator(formattedMetricName);
	}

	@Override
	protected IIntegerFluctuatingCounterDataAccumulator createStallsDataAccumulator(String formattedMetricName) {
		// Stalls use the backend aggregating fluctuating counter, unlike the plain fluctuating
		// counter used for concurrent invocations.
		return getDataAccumulatorFactory().safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(formattedMetricName);
	}

}
