/*
 * Checked exception whose message is "Tibco PP:" followed directly by the tracer name and then the
 * message, with no separator. The constructors that take a message also log that text as an error
 * through the agent logger.
 */
package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.AgentNotAvailableException;

public class TibcoPPException extends Exception 
{
	private static final String TibcoPPError = "Tibco PP:"; 
	
	public TibcoPPException()
	{
		super();
	}
	
	public TibcoPPException(String TracerName,String message)
	{
		super(TibcoPPError + TracerName + message);
		try {
			// If the agent is not available, the message is not logged, but the exception is still
			// built.
			TibcoBWUtils.getAgentLogger().error(TibcoPPError + TracerName + message);
		} catch(AgentNotAvailableException e) {
		}
	}
		
	public TibcoPPException(String TracerName,String message,Throwable cause)
	{
		super(TibcoPPError + TracerName + message, cause);
		try {
			TibcoBWUtils.getAgentLogger().error(TibcoPPError + TracerName + message);
		} catch (AgentNotAvailableException e) {
		}
	}
}
