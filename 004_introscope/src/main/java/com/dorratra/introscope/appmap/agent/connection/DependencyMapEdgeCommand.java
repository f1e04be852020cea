/*
 * Carries a batch of dependency-map edge data to the agent service and reports the outcome to the
 * callbacks waiting on it. handleAgentCommand sends the data list through handleUpdateEdgeData.
 * onAgentCommandCompletion then updates the consecutive-problem counter shared through
 * AppMapService, throttles error logging and notifies every callback. Edge commands share one key
 * and can be merged, which appends one command's data and callbacks onto another's lists.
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

public class DependencyMapEdgeCommand implements IConsolidableAppMapAgentServiceCommand
{
	/**
	 * Keeps the given lists themselves; merge later adds to both, so they must accept additions.
	 */
	public DependencyMapEdgeCommand(List pCallbacks, IModuleFeedbackChannel pLog, List pData)
	{
		fCallbacks = pCallbacks;
		fData = pData ;
		fLog = pLog ;
	}
	
	/**
	 * Wraps the single callback in a new list so merge can append to it; the data list is still
	 * the caller's.
	 */
	public DependencyMapEdgeCommand(IAppMapDecisionSupportBean.ICallBackOnSent pCallBackOnSent, IModuleFeedbackChannel pLog, List pData)
	{
		fCallbacks = new ArrayList();
		fCallbacks.add(pCallBackOnSent);
		fData = pData ;
		fLog = pLog ;
	}

	public void handleAgentCommand (IAppMapAgentService pAppMapAgentService) throws ConnectionException
	{
		if (fLog.isTraceEnabled(kModule))
		{
			fLog.trace(kModule, "Sending metrics for " + fData) ;
		}

		pAppMapAgentService.handleUpdateEdgeData(fData);
	}

	// pResult: 0 = sent, 1 = connection not available, 2 = error
	public void onAgentCommandCompletion(int pResult)
	{
		// For an error or an unavailable connection, next() on the shared counter yields a count.
		// Below the maximum the failure is logged; at exactly the maximum the limit message is
		// logged and evaluateShutdown runs; above it nothing is logged. With a maximum of 5, a
		// count of 5 triggers the shutdown check and a count of 6 stays silent.
		if (pResult == 2)
		{
			int lNumber = AppMapService.getConsecutiveProblems().next(); 
			if (lNumber < AppMapService.getMaxConsecutiveErrors())
			{
				this.fLog.error(kModule, "Cannot send " + fData);
				this.fLog.debug(kModule, "This is the " + lNumber + " error");
			}
			else if(lNumber == AppMapService.getMaxConsecutiveErrors())
			{
				this.fLog.error(kModule, "Cannot send " + fData);
				this.fLog.error(kModule, "Reached the limit of " + lNumber
								+ " for reporting app map data send errors. "
								+ " Additional errors will not be logged until "
								+ "at least one packet of app map data get successfully delivered");
				AppMapService.evaluateShutdown();
			}
		}
		else if (pResult == 1)
		{
			
			int lNumber = AppMapService.getConsecutiveProblems().next(); 			
			if (lNumber < AppMapService.getMaxConsecutiveErrors())
			{
				if (this.fLog.isDebugEnabled(kModule))
				{
					this.fLog.debug(kModule, "Rolling back data because " +
							"connection is not available." + fData);
				}
			}
			else if(lNumber == AppMapService.getMaxConsecutiveErrors())
			{
				this.fLog.error(kModule, "Reached the limit of " + lNumber
								+ " for reporting app map data send errors. "
								+ " Additional errors will not be logged until "
								+ "at least one packet of app map data get successfully delivered");
				AppMapService.evaluateShutdown();
			}
		}
		boolean lSuccessful = pResult == 0;
		// Checked before reset, so the resume message appears only when logging had been
		// suppressed by reaching the limit.
		if (lSuccessful && (AppMapService.getConsecutiveProblems().peek() >= AppMapService.getMaxConsecutiveErrors()))
		{
			this.fLog.info(kModule, "A packet of data was successfully transmitted. Resuming logging for errors");
		}
		
		if (lSuccessful)
		{
			AppMapService.getConsecutiveProblems().reset();
		}

		for (Iterator lPointer = this.fCallbacks.iterator(); lPointer.hasNext();)
		{
			IAppMapDecisionSupportBean.ICallBackOnSent lCallback = (IAppMapDecisionSupportBean.ICallBackOnSent) lPointer.next();
			// Each callback is told whether the result was 0; results 1, 2 or any other value all
			// report false.
			lCallback.onSent(pResult == 0);
		}
	}

	public void merge(IConsolidableAgentCommand pOther)
	{
		if (pOther instanceof DependencyMapEdgeCommand)
		{
			this.fData.addAll(((DependencyMapEdgeCommand)pOther).fData);
			this.fCallbacks.addAll(((DependencyMapEdgeCommand)pOther).fCallbacks);
		}	
	}
	
	/**
	 * Every instance returns the class name, so all edge commands share one key.
	 */
	public String getKey()
	{
		return this.getClass().getName();
	}

	private final List fData;
	private IModuleFeedbackChannel fLog;
	private final List fCallbacks;

	private static  Module kModule = new Module("AppMapEdgeCommand");
}
