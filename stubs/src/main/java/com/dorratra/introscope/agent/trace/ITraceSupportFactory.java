/* Plain stand-in of the APM agent's API (not its code): makes a trace support. */
package com.dorratra.introscope.agent.trace;

public interface ITraceSupportFactory {

    ITraceSupport getTraceSupportInstance();
}
