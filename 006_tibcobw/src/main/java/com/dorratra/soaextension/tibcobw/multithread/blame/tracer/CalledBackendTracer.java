package com.dorratra.soaextension.tibcobw.multithread.blame.tracer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.introscope.agent.trace.hc2.BackendTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoMBBSUtil;
import com.dorratra.util.properties.AttributeListing;

/**
 * 
 * Collects the metrics for the Called Backend
 * 
 *
 */
public class CalledBackendTracer extends BackendTracer {

	public CalledBackendTracer(IAgent paramIAgent,
			AttributeListing paramAttributeListing,
			ProbeIdentification paramProbeIdentification,
			Object paramObject) {
		super(paramIAgent, paramAttributeListing, paramProbeIdentification,
				paramObject);
	}

	/**
	 * Creates the called backend metrics against the frontend found for the
	 * new transaction element, if any
	 */

	@Override
	public ITransactionElement getElementOnStartTrace(Object timerID,
			int paramInt, IStackElement paramInvocationData,
			ITransactionElement paramITransactionElement) {

		// The stack element passed in must be an InvocationData.
		InvocationData invocationData = (InvocationData) paramInvocationData;

		WilyTransactionElement wilyTransactionElement = (WilyTransactionElement) super
				.getElementOnStartTrace(timerID, paramInt, paramInvocationData,
						paramITransactionElement);

		// Called backend metrics are created only when some frontend is found for the element.
		IBlameTransactionElement parent = getFrontend(wilyTransactionElement);

		if (parent != null) {
			createCalledMetrics(paramInt, invocationData,
					wilyTransactionElement, parent);
		}

		return wilyTransactionElement;

	}

	/**
	 * @param paramITransactionElement
	 * @return Frontend for the BackEnd
	 */

	public IBlameTransactionElement getFrontend(
			IBlameTransactionElement paramITransactionElement) {

		// In multi boundary mode the same-thread blame chain is searched first. Its frontend's
		// start-trace blame point is returned, not the frontend element itself.
		if (TibcoBWUtils.isMBBSEnabled() && TibcoBWUtils.isTibcoEngineThread()) {

			/**
			 * Climb up the stack to find the nearest frontend
			 **/
			for (IBlameTransactionElement element = paramITransactionElement; element != null; element = element
					.getPreviousBlamePoint()) {
				if (element.isFrontend()) {
					return element.getStartTraceBlamePoint();
				}

			}

			/**
			 * Uses caches Correlation Id and retrieves Frontend for the
			 * correlation ID
			 */
			String id = getComponentTracer().getCrossProcessDataCache()
					.getCorrelationID();

			// Fallback for work handed to another thread: the frontend cached under the
			// correlation ID. This may be null.
			ITransactionElement correlatedFrontEndTxe = TibcoMBBSUtil
					.getFrontend(id);
			return (IBlameTransactionElement) (correlatedFrontEndTxe);
		}

		// Outside multi boundary mode, or off an engine thread, the base tracer's lookup is used.
		return (BackendTracer.getFrontendElementForCalledBackendMetrics(paramITransactionElement));

	}

	protected Object getBlameKey(
			InvocationData paramInvocationData) {

		String id = getComponentTracer().getCrossProcessDataCache()
				.getCorrelationID();
		ITransactionElement frontElement = TibcoMBBSUtil.getFrontend(id);
		// Without a frontend cached for the correlation ID the component name alone is the key
		if (frontElement == null) {
			return paramInvocationData.getComponentName();
		}

		// The key pairs this component with the frontend's component name.

		return ABlameComponent.getInstance(
				getComponentName(paramInvocationData),
				((WilyTransactionElement) (frontElement)).getComponentName());
	}

	@Override
	protected void updateCustomMetricsIfAny(
			WilyTransactionElement paramWilyTransactionElement,
			InvocationData paramInvocationData) {

		// The base custom metrics are always updated first, whatever happens below.
		super.updateCustomMetricsIfAny(paramWilyTransactionElement,
				paramInvocationData);

		// Only the postEval probe method, in any letter case, propagates errors.
		boolean isPostEval = paramInvocationData.getProbeInformation()
				.getProbeIdentification().getProbeMethodName()
				.equalsIgnoreCase("postEval");

		/**
		 * If an error occured for an execution within a thread, then we should propagate the error path
		 * so that the metric can be attributed to frontend.
		 */
		if ((paramInvocationData.hasInvocationThrownException() && TibcoBWUtils
				.isMBBSEnabled()) && TibcoBWUtils.isTibcoEngineThread() && isPostEval) {

			// One exception is counted here on the backend element, and again below on the
			// correlated frontend if one is cached.
			ErrorFeature
					.incrementErrorMetric(paramWilyTransactionElement, paramInvocationData);

			/*
			 * The correlation id is taken from the cross process data cache
			 * for multi boundary blame stack support.
			 */
			String corrForErrorPathOnExecPorc = getComponentTracer()
					.getCrossProcessDataCache().getCorrelationID();

			ITransactionElement frontElement = TibcoMBBSUtil
					.getFrontend(corrForErrorPathOnExecPorc);
			/**
			 * The error is also attributed to the correlated frontend
			 */
			if (frontElement != null) {
				ErrorFeature
						.incrementErrorMetric(
								(WilyTransactionElement) (frontElement),
								paramInvocationData);

			}
		}
	}

}
