/*
 * Reports job errors at trace finish. The error is the thrown exception or, for handleError, its
 * third argument. A message built from it must pass ErrorFeature qualification before anything is
 * reported. A qualified error gets a snapshot and transaction decoration against the current top
 * of the virtual stack. It increments the error metric either through ErrorFeature or through a
 * repository built for the resource, and also on the frontend node found by correlation ID when
 * MBBS is enabled.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoMBBSUtil;
import com.dorratra.soaextension.tibcobw.TibcoTracerUtil;
import com.dorratra.util.properties.AttributeListing;

/**
 * Reports job errors from either a thrown exception or a call to a method named handleError,
 * matched case-insensitively. The work is done at trace finish, and starting does nothing.
 */
public class JobErrorTracer extends ASingleMetricTracerFactory implements KConstants {

	private static final String tracerName = "JobErrorTracer";

	public JobErrorTracer(IAgent iagent, AttributeListing attributelisting,
			ProbeIdentification probeidentification,
			Object sampleTracedObject) {
		super(iagent, attributelisting, probeidentification, sampleTracedObject);
	}

	/**
	 * Returns null for every metric name; errors are counted through ErrorFeature or
	 * TibcoTracerUtil instead.
	 */
	protected final IDataAccumulator createDataAccumulator(String metricName) {
		return null;
	}

	public void ITracer_startTrace(int tracerIndex, InvocationData id) {
	}

	public void ITracer_finishTrace(int tracerIndex, InvocationData id) {
		ProbeIdentification pI = (ProbeIdentification) id
				.getProbeInformation().getProbeIdentification();
		String methodName = pI.getProbeMethodName();
		boolean error = false;
		boolean handleError = false;
		// for Debugging purpose
		boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		
		
		if (id.hasInvocationThrownException())
			error = true;

		if (methodName.equalsIgnoreCase("handleError"))
			handleError = true;

		if ((error) || (handleError)) {
			Throwable invocationThrownException = null;
			// When the invocation both threw and is handleError, the thrown exception takes
			// precedence.
			if (error) {
				invocationThrownException = id.getInvocationThrownException();
			} else {
				// For handleError the third argument is used, so the cast requires it to be a
				// Throwable.
				invocationThrownException = (Throwable) id
				.getInvocationParameterAsObject(2);
			}
			String packageTracedObject = formatParameterizedResource(id);

			// The virtual stack's top element is captured before reporting, and the snapshot and
			// decoration are attached to it, not to this invocation.
			IStackElement peek =VirtualStack.peek()  ;
			// Example: resource "Orders/Main" with exception message "timeout" gives "Orders/Main:
			// timeout".
			String errorMessage = (new StringBuilder(String.valueOf(packageTracedObject))).append(": ").append(invocationThrownException.getMessage()).toString();

			// Qualification uses the error found above, on both the thrown and the handleError
			// path.
			if(ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), 
					invocationThrownException, errorMessage)){
				if(peek!=null){
					ErrorFeature.constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(id,
							errorMessage,getAgent(),peek);
					ErrorFeature.decorateTransactionsWithErrorOnOtherStackElement(id,errorMessage,
							peek);
				}
				// Without a cursor, a repository is built from the resource name through this
				// factory's data accumulator factory and updated directly.
				if(id.getCursor()!=null){
					ErrorFeature.incrementErrorMetric(id);
				}else{
					IRepository errorsMetricRepository = TibcoTracerUtil
					.createErrorsRespository(packageTracedObject,
							this.getDataAccumulatorFactory());

					TibcoTracerUtil.updateErrorMetric(errorsMetricRepository, id);
				}
				if (TibcoBWUtils.isMBBSEnabled()) {

					// The correlation ID from the cross-process data cache is the key for the
					// frontend node.
					String crpKey = this.getComponentTracer()
					.getCrossProcessDataCache().getCorrelationID();
					WilyTransactionElement frontendNode = (WilyTransactionElement) TibcoMBBSUtil
					.getFrontend(crpKey);
					if (frontendNode != null) {
						ErrorFeature.incrementErrorMetric(frontendNode,id);
					} else {
						TibcoBWUtils.getLogger().warn("No Frontend available for BP: " + packageTracedObject + " This is either a spawned process or subprocess of a spawned process.");
					}
				}
				if (isDebugEnabled)
					TibcoBWUtils.getLogger().debug(tracerName + errorMessage);
			} else {
				TibcoBWUtils.getLogger().debug("Error metric/snapshot qualification failed for   " + errorMessage);
			}
		}

	}
}
