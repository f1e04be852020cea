/* Plain stand-in of the APM agent's API (not the agent's code): the handle of a behaviour added to a heartbeat. */
package com.dorratra.util.heartbeat;

public interface IRegisteredBehavior {
}
