/* Plain stand-in of the APM agent's API (not its code): the agent cannot be reached. */
package com.dorratra.introscope.agent;

public class AgentNotAvailableException extends Exception {
}
