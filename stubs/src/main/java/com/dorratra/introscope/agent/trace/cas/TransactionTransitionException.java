/* Plain stand-in of the APM agent's API (not its code): a broken transaction stack. */
package com.dorratra.introscope.agent.trace.cas;

public class TransactionTransitionException extends RuntimeException {

    public TransactionTransitionException(String message) {
        super(message);
    }
}
