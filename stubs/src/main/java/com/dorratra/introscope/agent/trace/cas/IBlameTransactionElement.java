/* Plain stand-in of the APM agent's API (not the agent's code): a step of a transaction that a blame point started or ended. */
package com.dorratra.introscope.agent.trace.cas;

public interface IBlameTransactionElement extends ITransactionElement {

    /** The blame point the transaction was in when this one began, or null. */
    IBlameTransactionElement getPreviousBlamePoint();

    boolean isFrontend();

    /** The element that started the blame point: this one, for a start. */
    IBlameTransactionElement getStartTraceBlamePoint();
}
