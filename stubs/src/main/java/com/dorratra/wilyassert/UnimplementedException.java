/* Plain stand-in of the APM agent's API (not the agent's code): thrown by a method that is not supported. */
package com.dorratra.wilyassert;

public class UnimplementedException extends RuntimeException {

    public UnimplementedException(String message) {
        super(message);
    }
}
