/*
 * Sends a batch of dependency-map vertex data to the agent service and handles the outcome with
 * the same throttled-error scheme as the edge command. handleAgentCommand passes the data list to
 * handleUpdateVertexData. onAgentCommandCompletion works with the consecutive-problem counter from
 * AppMapService, which both command classes use, and then notifies the callbacks. Instances can be
 * merged so that one command carries the data and callbacks of several.
 */
package com.dorratra.introscope.appmap.agent.connection;

import com.dorratra.introscope.agent.connection.IConsolidableAgentCommand;
import com.dorratra.introscope.agent.connection.IConsolidableAppMapAgentServiceCommand;
import com.dorratra.introscope.appmap.agent.AppMapService;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DependencyMapNodeCommand implements IConsolidableAppMapAgentServiceCommand
{
	/**
	 * Stores the caller's lists directly; merge appends to them, so both must be modifiable.
	 */
	public DependencyMapNodeCommand(List pCallbacks, IModuleFeedbackChannel pLog, List pData)
	{
		fCallbacks = pCallbacks;
		fData = pData ;
		fLog = pLog ;
	}
	
	/**
	 * Builds its own callback list around the single callback, leaving room for merge to add more.
	 */
	public DependencyMapNodeCommand(IAppMapDecisionSupportBean.ICallBackOnSent pCallBackOnSent, IModuleFeedbackChannel pLog, List pData)
	{
		fCallbacks = new ArrayList();
		fCallbacks.add(pCallBackOnSent);
		fData = pData ;
		fLog = pLog ;
	}

	public void handleAgentCommand(IAppMapAgentService pAppMapAgentService) throws ConnectionException
	{
		if (fLog.isTraceEnabled(kModule))
		{
			fLog.trace(kModule,"Sending " + fData) ;	
		}
		pAppMapAgentService.handleUpdateVertexData(fData);
	}

	// pResult: 0 = sent, 1 = connection not available, 2 = error
	public void onAgentCommandCompletion(int pResult)
	{
		// Result 2 is an error and result 1 an unavailable connection. For each, the count from
		// next() decides the logging. Below the maximum only per-failure messages are written;
		// equal to it, the limit message is written and evaluateShutdown runs; above it nothing is
		// written. So with a maximum of 3, a count of 3 triggers the shutdown check.
		if (pResult == 2)
		{
			int lCurrentConsecutiveProblems = AppMapService.getConsecutiveProblems().next();
			if (lCurrentConsecutiveProblems < AppMapService.getMaxConsecutiveErrors())
			{
				this.fLog.error(kModule, "Cannot send " + fData);
				this.fLog.debug(kModule, "This is the " + lCurrentConsecutiveProblems + " error");
			}
			else if(lCurrentConsecutiveProblems == AppMapService.getMaxConsecutiveErrors())
			{
				this.fLog.error(kModule, "Cannot send " + fData);
				this.fLog.error(kModule, "Reached the limit of " + lCurrentConsecutiveProblems
								+ " for reporting app map data send errors. "
								+ " Additional errors will not be logged until "
								+ "at least one packet of app map data get successfully delivered");
				AppMapService.evaluateShutdown();
			}
		}
		else if(pResult == 1)
		{
			int lCurrentConsecutiveProblems = AppMapService.getConsecutiveProblems().next();
			if (lCurrentConsecutiveProblems < AppMapService.getMaxConsecutiveErrors())
			{
				// The message concatenates the whole data list, so it is built only when debug is
				// enabled.
				if (this.fLog.isDebugEnabled(kModule))
				{
					this.fLog.debug(kModule, "Rolling back data because " +
							"connection is not available." + fData);
				}
			}
			else if(lCurrentConsecutiveProblems == AppMapService.getMaxConsecutiveErrors())
			{
				this.fLog.error(kModule, "Reached the limit of " + lCurrentConsecutiveProblems
								+ " for reporting app map data send errors. "
								+ " Additional errors will not be logged until "
								+ "at least one packet of app map data get successfully delivered");
				AppMapService.evaluateShutdown();
			}
		}
		boolean lSuccessful = pResult == 0;
		// peek() reads the count without advancing it; the resumption is logged only when the
		// count had reached the maximum, and reset follows afterwards.
		if (lSuccessful && AppMapService.getConsecutiveProblems().peek() >= AppMapService.getMaxConsecutiveErrors())
		{
			this.fLog.info(kModule, "A packet of data was successfully transmitted. Resuming logging for errors");
		}

		if (lSuccessful)
		{
			AppMapService.getConsecutiveProblems().reset();
		}

		for (Iterator lPointer = fCallbacks.iterator(); lPointer.hasNext();)
		{
			IAppMapDecisionSupportBean.ICallBackOnSent lCallback = (IAppMapDecisionSupportBean.ICallBackOnSent) lPointer.next();
			lCallback.onSent(lSuccessful);
		}
	}

	public void merge(IConsolidableAgentCommand pOther)
	{
		// Other command types are ignored; a node command's data and callbacks are appended, so
		// its callbacks are notified when this command completes.
		if (pOther instanceof DependencyMapNodeCommand)
		{
			fData.addAll(((DependencyMapNodeCommand)pOther).fData);
			fCallbacks.addAll(((DependencyMapNodeCommand)pOther).fCallbacks);
		}	
	}
	
	public String getKey()
	{
		return this.getClass().getName();
	}

	private final List fData;
	private final IModuleFeedbackChannel fLog;
	private final List fCallbacks;

	private static Module kModule = new Module("AppMapNodeCommand");
}
