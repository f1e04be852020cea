/*
 * Command queued by AppMapAgingFetchBehavior that reads the aging granularity from the agent
 * bridge service and, once the command completes, hands it to the oracle to start aging. A
 * successful start kills the behavior; any failure resets it so that it queues a new command on
 * its next cycle.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.connection.IAgentBridgeCommand;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public class AgingFetchCommand implements IAgentBridgeCommand
{
    /**
     * Holds the granularity read by handleAgentCommand and stays 0 until that runs.
     */
    private long edgeAgingValue = 0;
    private final AppMapOracle fOracle;
    private final AppMapAgingFetchBehavior fBehavior;

    public AgingFetchCommand(AppMapOracle oracle, AppMapAgingFetchBehavior behavior)
    {
        fOracle = oracle;
        fBehavior = behavior;
    }

    /**
     * Fetch the current aging value.
     * 
     * {@inheritDoc}
     */
    public void handleAgentCommand(IAgentBridgeService service) throws ConnectionException
    {
        // Only stores the value; acting on it is left to onAgentCommandCompletion.
        edgeAgingValue = service.getGranularityForAgent();
    }

    /**
     * Switch to the scheduled behavior or retry
     * 
     * {@inheritDoc}
     */
    public void onAgentCommandCompletion(int commandExitCode)
    {
        // Exit code 0 is treated as success; any other code resets the behavior for a retry.
        if (commandExitCode == 0)
        {
            boolean successSetAging = false;
            try
            {
                fOracle.startDataStructureAging(edgeAgingValue);
                successSetAging = true;
            }
            catch (Throwable e)
            {
                // Any Throwable from starting aging counts as failure, so the behavior is reset
                // instead of killed.
                successSetAging = false;
            }

            if (successSetAging)
            {
                // Aging has started, so the fetch behavior is killed rather than reset.
                fBehavior.kill();
            }
            else
            {
                fBehavior.reset();
            }
        }
        else
        {
            fBehavior.reset();
        }
    }
}
