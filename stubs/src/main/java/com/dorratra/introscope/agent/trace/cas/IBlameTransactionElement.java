/* Plain stand-in of the APM agent's API (not the agent's code): a blamed component of a transaction. */
package com.dorratra.introscope.agent.trace.cas;

public interface IBlameTransactionElement extends ITransactionElement {

    /** The blamed component the transaction was in when this one began, or null. */
    IBlameTransactionElement getPreviousBlamePoint();

    /** Whether the component is a front end, where the transaction came in. */
    boolean isFrontend();

    /** The element that started the blame point this element belongs to (itself for a start element). */
    IBlameTransactionElement getStartTraceBlamePoint();
}
