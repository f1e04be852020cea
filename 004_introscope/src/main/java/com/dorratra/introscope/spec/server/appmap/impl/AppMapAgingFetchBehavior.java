/*
 * Periodic behavior that queues one AgingFetchCommand at a time on the connected server's command
 * queue. fSent marks a command as outstanding so that later cycles do not queue another;
 * AgingFetchCommand calls reset on failure to clear the mark, and kills the behavior once aging
 * has started.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;

public class AppMapAgingFetchBehavior extends WaitAndExecuteBehavior
{
    private final AppMapOracle fOracle;
    /**
     * True while a queued command is outstanding; volatile so that a reset made on another thread
     * is seen by execute.
     */
    private volatile boolean fSent = false;
    private final Object lock = new Object();

    public AppMapAgingFetchBehavior(AppMapOracle oracle, IntervalHeartbeat register, long cycleInMillis, String description)
    {
        super(register, cycleInMillis, description);
        fOracle = oracle;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean execute()
    {
        IAgent agent = fOracle.getAgent();
        IsengardServerConnectionManager manager = agent.IAgent_getIsengardServerConnection();
        // A command is queued only while the server is connected and none is outstanding.
        if (manager != null && manager.getConnectedServer() != null && manager.getConnectedServer().isConnected() && !fSent)
        {
            AgingFetchCommand command = new AgingFetchCommand(fOracle, this);
            synchronized (lock)
            {
                // Stores the queue's result, so when the command is not accepted fSent stays false
                // and the next cycle tries again.
                fSent = manager.addToCommandQueue(command);
            }
        }
        return false;
    }
    
    /**
     * Clears the outstanding mark so that the next execute queues a fresh command;
     * AgingFetchCommand calls this after a failed fetch or a failed aging start.
     */
    public void reset()
    {
        synchronized (lock)
        {
            fSent = false;
        }
    }
}
