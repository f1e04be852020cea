/* Plain stand-in of the APM agent's API (not the agent's code): the key of a blamed component's name. */
package com.dorratra.introscope.agent.trace.cas;

public interface IBlameComponent {
}
