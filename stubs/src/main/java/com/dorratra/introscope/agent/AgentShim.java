/* Plain stand-in of the APM agent's API (not the agent's code): hands out the running agent. */
package com.dorratra.introscope.agent;

public class AgentShim {

    private static volatile IAgent sAgent;

    /** Set by the agent as it starts. */
    public static void setAgent(IAgent agent) {
        sAgent = agent;
    }

    public static IAgent getAgent() throws AgentNotAvailableException {
        IAgent agent = sAgent;
        if (agent == null) {
            throw new AgentNotAvailableException("The agent has not started");
        }
        return agent;
    }
}
