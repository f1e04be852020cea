/* Plain stand-in of the APM agent's API (not the agent's code): a step of a transaction, as the tracers build it. */
package com.dorratra.introscope.agent.trace.cas;

public interface ITransactionElement {
}
