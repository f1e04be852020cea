/* Plain stand-in of the APM agent's API (not its code): support that tracers share. */
package com.dorratra.introscope.agent.trace;

public interface ITraceSupport {
}
