/* Plain stand-in of the APM agent's API (not the agent's code): one component of a transaction. */
package com.dorratra.introscope.agent.trace.cas;

public interface ITransactionElement {
}
