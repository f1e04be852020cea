/* Plain stand-in of the APM agent's API (not its code): the element that starts a transaction. */
package com.dorratra.introscope.agent.trace.cas;

public interface ITransactionElement {

    void resetAppMapStamp();
}
