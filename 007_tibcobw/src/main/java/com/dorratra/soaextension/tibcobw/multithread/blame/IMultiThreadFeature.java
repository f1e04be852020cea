package com.dorratra.soaextension.tibcobw.multithread.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;

/**
 * Blame stack feature with a reuse lifecycle. enable prepares an instance for use, reset restores
 * the initial values, and tearDown discards it. onBeforePush and onAfterPop surround each stack
 * change.
 */
public interface IMultiThreadFeature extends IBlameStackFeature
{
	/**
	 * Resets all attributes to their initial values.
	 */
	void reset ( );

	/**
	 * Called right after an entry has been popped from the blame stack.
	 * 
	 * @param poppedEntry
	 *            the entry that was removed
	 * @param newTopEntry
	 *            the new top element on the stack after the pop
	 */
	void onAfterPop ( BlameStackFeatureStackEntry poppedEntry, BlameStackFeatureStackEntry newTopEntry );

	/**
	 * Sets multi boundary error flag to true for constructing metrics
	 */
	void registerMultiBoundaryError ( );

	void setEndBoundary ( String endBoundary );

	void setFrontBoundary ( String frontendUsed);

	/**
	 * Cleans references and marks instance as discarded
	 */
	void tearDown ( );

	/**
	 * Reinitializes the instance for reuse. Marks instance as enabled
	 * 
	 * @param metricPrefix
	 *            the prefix under which metrics are created
	 */
	void enable ( String metricPrefix );

	/**
	 * 
	 * @return true if in this transaction a multi boundary error occurred
	 */
	boolean registeredError ( );

	/**
	 * Called right before an entry is pushed onto the blame stack.
	 *  
	 * @param newTopEntry
	 *            the entry that will get pushed
	 */
	void onBeforePush ( BlameStackFeatureStackEntry newTopEntry );

	/**
	 * It identifies the frontend component by comparing the source of the event and the name of the frontend received while bootstrapping. 
	 * @param frontendName
	 *            the name of the frontend to look for
	 */
	boolean isFrontendAvailable(String frontendName);
	
	String getFrontendComponent();
}
