/*
 * Defines the blame stack feature contract for tying frontends to correlation IDs across threads.
 * MultiBoundaryBlameStackFeature stores a component through setFrontBoundary. Its enable registers
 * that component under a correlation ID, and isFrontendAvailable checks for it.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame.tracer;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;

public interface IMultiThreadFeature extends IBlameStackFeature {

	public abstract void reset();

	public abstract void onAfterPop(
			BlameStackFeatureStackEntry paramBlameStackFeatureStackEntry1,
			BlameStackFeatureStackEntry paramBlameStackFeatureStackEntry2);

	public abstract void registerMultiBoundaryError();

	public abstract void setEndBoundary(String paramString);

	public abstract void setFrontBoundary(String paramString);

	public abstract void tearDown();

	public abstract void enable(String paramString);

	public abstract boolean registeredError();

	public abstract void onBeforePush(
			BlameStackFeatureStackEntry paramBlameStackFeatureStackEntry);

	public abstract boolean isFrontendAvailable(String paramString);

	public abstract String getFrontendComponent();

}
