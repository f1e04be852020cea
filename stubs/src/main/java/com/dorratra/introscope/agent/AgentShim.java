/* Plain stand-in of the APM agent's API (not the agent's code): the running agent, for code that is not handed it. */
package com.dorratra.introscope.agent;

public class AgentShim {

    private static volatile IAgent sAgent;

    public static IAgent getAgent() throws AgentNotAvailableException {
        IAgent agent = sAgent;
        if (agent == null) {
            throw new AgentNotAvailableException("No agent has started");
        }
        return agent;
    }

    /** Called by the stand-in agent as it starts. */
    public static void setAgent(IAgent agent) {
        sAgent = agent;
    }
}
