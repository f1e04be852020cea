/* Plain stand-in of the APM agent's API (not its code): gives the running agent to code that has none at hand. */
package com.dorratra.introscope.agent;

public class AgentShim {

    private static volatile IAgent kAgent;

    /** Called by the agent as it starts. */
    public static void setAgent(IAgent agent) {
        kAgent = agent;
    }

    public static IAgent getAgent() throws AgentNotAvailableException {
        if (kAgent == null) {
            throw new AgentNotAvailableException();
        }
        return kAgent;
    }
}
