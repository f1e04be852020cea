/* Plain stand-in of the APM agent's API (not its code): a send to the enterprise manager failed. */
package com.dorratra.isengard.messageprimitives;

public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
