/* Plain stand-in of the APM agent's API (not the agent's code): is handed each finished transaction trace. */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public interface IEventListener {

    void noticeEvent(TransactionComponentData root);
}
