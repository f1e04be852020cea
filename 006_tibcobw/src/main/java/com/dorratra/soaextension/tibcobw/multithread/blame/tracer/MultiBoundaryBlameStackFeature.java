package com.dorratra.soaextension.tibcobw.multithread.blame.tracer;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class MultiBoundaryBlameStackFeature implements IMultiThreadFeature {

	/**
	 * Store the instance at Thread Local Storage
	 */

	private static ThreadLocal instance = new ThreadLocal();

	/**
	 * The holder is shared by all threads. Its get() returns the feature last constructed on the
	 * calling thread, or null if none was.
	 */
	public static ThreadLocal getInstance() {
		return instance;
	}

	/**
	 * Replacing the holder hides features already stored in the previous one from every thread.
	 */
	public static void setInstance(ThreadLocal instance) {
		MultiBoundaryBlameStackFeature.instance = instance;
	}

	private String fFrontEndComponent;

	private IModuleFeedbackChannel fLogger;

	private boolean isDebugEnabled = false;

	/**
	 * Default Constructor
	 */
	public MultiBoundaryBlameStackFeature() {
		// Adding this instance to the Thread Local Storage
		instance.set(this);
		fLogger = TibcoBWUtils.getLogger();
		// The debug flag is read once per instance, so later logger level changes are not seen.
		isDebugEnabled = fLogger.isDebugEnabled();
	}

	public MultiThreadBoundaryCollector getCollector() {
		return MultiThreadBoundaryCollector.getCollector();
	}

	public void enable(String correlationID) {

		/**
		 * check if there is any frontend registered for the particular
		 * correlation ID
		 */
		if (!isFrontendAvailable(correlationID)) {
			// The component may still be null if setFrontBoundary has not run yet. An ID already
			// present is left as is and is not counted again.
			getCollector().addFrontend(correlationID, fFrontEndComponent);
		}

	}

	public void onAfterPop(BlameStackFeatureStackEntry arg0,
			BlameStackFeatureStackEntry arg1) {

	}

	public void onBeforePush(BlameStackFeatureStackEntry arg0) {

	}

	public void registerMultiBoundaryError() {

	}

	public boolean registeredError() {
		return false;
	}

	public void reset() {

	}

	public void setEndBoundary(String arg0) {

	}

	public void setFrontBoundary(String arg0) {

		this.fFrontEndComponent = arg0;
		if (isDebugEnabled) {
			fLogger.debug("Tibco Frontend Component:  " + arg0);
		}
	}

	public boolean isFrontendAvailable(String correlationID) {

		return getCollector().isFrontendAvailable(correlationID);
	}

	public void tearDown() {

	}

	public String getFrontendComponent() {
		return fFrontEndComponent;
	}

	public void updateCorrelationInfo(String previousid, String newid) {
		

		/*
		* Moves the frontend from the previous correlation ID to the new one,
		* keeping a count per correlation ID in the concurrent map.
		*/
		if (newid != null && newid.trim().length() != 0 && previousid != null
				&& previousid.trim().length() != 0) {
			
			// Both IDs must be non-blank. If the new ID already has a frontend its count rises.
			// Otherwise the previous ID's frontend is copied over.
			String frontEnd = getCollector().getFrontend(newid);
			
			if(frontEnd!=null)
			{
				getCollector().addFrontend(newid, frontEnd);
			}
			else{
				frontEnd = getCollector().getFrontend(previousid);
				if(frontEnd != null)
					getCollector().addFrontend(newid, frontEnd);
				
			}
		
			// The previous ID loses one count. E.g. previous count 1 and new ID absent gives a new
			// entry with count 1, and the previous entry is removed.
			getCollector().removeFrontend(previousid);

		}

	}

}
