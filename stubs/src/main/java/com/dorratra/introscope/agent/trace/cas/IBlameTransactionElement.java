/* Plain stand-in of the APM agent's API (not the agent's code): a blamed component of a transaction. */
package com.dorratra.introscope.agent.trace.cas;

public interface IBlameTransactionElement extends ITransactionElement {
}
