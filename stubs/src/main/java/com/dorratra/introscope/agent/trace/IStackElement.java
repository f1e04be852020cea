/* Plain stand-in of the APM agent's API (not the agent's code): one call on the thread's stack of monitored calls. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

public interface IStackElement {

    /** The element of the last front end the transaction passed, or null. */
    ITransactionElement getLastFrontendCursor();

    /** The monitored call this one runs in, or null. */
    IStackElement getParent();
}
