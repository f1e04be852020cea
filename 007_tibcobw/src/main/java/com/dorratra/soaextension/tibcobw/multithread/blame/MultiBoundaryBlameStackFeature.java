/*
 * Keeps the front-end component name seen on the current thread and registers it in the shared
 * collector under a correlation id. setFrontBoundary stores the name, and a later enable call
 * registers it only if that id has no front-end yet, so enable before setFrontBoundary registers a
 * null name. updateCorrelationInfo moves a registration from an old correlation id to a new one.
 */
package com.dorratra.soaextension.tibcobw.multithread.blame;

import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class MultiBoundaryBlameStackFeature implements IMultiThreadFeature {
	
	private String fFrontEndComponent;
	
	//Feature most recently created on the current thread
	public static ThreadLocal<MultiBoundaryBlameStackFeature> instance = new ThreadLocal<MultiBoundaryBlameStackFeature>();
	
	private IModuleFeedbackChannel fLogger;
	
	
	private boolean isDebugEnabled=false;
	

	public MultiBoundaryBlameStackFeature(){
		// Each new feature replaces the thread-local entry, so code on this thread reaches the
		// feature created last.
		instance.set(this);
		fLogger = TibcoBWUtils.getLogger();
		// The debug flag is read once here, so later logger level changes do not affect this
		// feature.
		isDebugEnabled = fLogger.isDebugEnabled();
	}

	public MultiThreadBoundaryCollector getCollector(){
		return MultiThreadBoundaryCollector.getCollector();
	}
	
	@Override
	public void enable(String correlationID) {
				
		// The check and the add are separate calls; if another thread registers the id in between,
		// addFrontend raises that entry's count instead.
		if(!isFrontendAvailable(correlationID)){
			getCollector().addFrontend(correlationID, fFrontEndComponent);
		}
			
	}

	@Override
	public void onAfterPop(BlameStackFeatureStackEntry poppedEntry,
			BlameStackFeatureStackEntry newTopEntry) {
	}

	@Override
	public void onBeforePush(BlameStackFeatureStackEntry entry) {
		
	}

	@Override
	public void registerMultiBoundaryError() {
		
	}

	@Override
	public boolean registeredError() {
		return false;
	}
	@Override
	public void reset() {
		
	}

	@Override
	public void setEndBoundary(String component) {
		
	}

	@Override
	public void setFrontBoundary(String component) {
		fFrontEndComponent = component;
		if(isDebugEnabled)
		fLogger.debug("Tibco Frontend Component: " + " " + component);
		
	}
	
	@Override
	public boolean isFrontendAvailable(String correlationID) {
		return getCollector().isFrontendAvailable(correlationID);
	}

	@Override
	public void tearDown() {
		
	}
	@Override
	public String getFrontendComponent(){		
		return fFrontEndComponent;		
	}
	
	/**
	 * Ignores null or blank ids. Example: A maps to X with count 1 and B is absent; B gets X with
	 * count 1, then A drops to 0 and is removed. If B already exists, only its count rises.
	 */
	public void updateCorrelationInfo(String prevCorID, String newCorID) {
		if(newCorID != null 
				&& newCorID.trim().length() != 0
				&& prevCorID != null
				&& prevCorID.trim().length() != 0){
			
			String frontend2 = getCollector().getFrontend(newCorID);
			if(frontend2 != null){
				getCollector().addFrontend(newCorID, frontend2);
			}else{
				String frontend1 = getCollector().getFrontend(prevCorID);
				if(frontend1 != null){
					getCollector().addFrontend(newCorID, frontend1);
				}
			}
			getCollector().removeFrontend(prevCorID);
		}
	}

}
