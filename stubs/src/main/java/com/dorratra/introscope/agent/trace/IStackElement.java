/* Plain stand-in of the APM agent's API (not its code): an element of the thread's call stack. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

public interface IStackElement {

    /** The enclosing element, or null. */
    IStackElement getParent();

    /** The element of the last front end the transaction passed, or null. */
    ITransactionElement getLastFrontendCursor();
}
