/*
 * Checked exception with the message "Tibco PP:" followed directly by the tracer name and the key.
 * Both argument-taking constructors also log that message at error level on the agent logger. If
 * the agent is not available, they write the exception's message to the local debug log instead.
 */
package com.dorratra.soaextension.tibcobw.util;

import com.dorratra.introscope.agent.AgentNotAvailableException;

@SuppressWarnings("serial")
public class TibcoPPException extends Exception {

	private static final String TIBCO_PPERROR = "Tibco PP:";
	
	public TibcoPPException() {
		 super();
	}
	
	public TibcoPPException(String tracerName, String key, Throwable cause) {
	        // No separator is inserted, so tracer name "T" and key "k" give the message "Tibco
	        // PP:Tk".
	        super(TIBCO_PPERROR+tracerName+key, cause);

	    	 try {
	             TibcoBWUtils.getAgentLogger().error(TIBCO_PPERROR+tracerName+key);
	         } catch (AgentNotAvailableException anae) {
	             if (TibcoBWUtils.getLogger().isDebugEnabled()){
	            	 TibcoBWUtils.getLogger().debug(anae.getMessage());
	             }
	         }
	    }
	 
	 public TibcoPPException(String tracerName, String key) {
	        super(TIBCO_PPERROR+tracerName+key);

	    	try {
	             TibcoBWUtils.getAgentLogger().error(TIBCO_PPERROR+tracerName+key);
	         } catch (AgentNotAvailableException anae) {
	        	 if (TibcoBWUtils.getLogger().isDebugEnabled()){
	            	 TibcoBWUtils.getLogger().debug(anae.getMessage());
	        	 }
	         }
	    }
}
