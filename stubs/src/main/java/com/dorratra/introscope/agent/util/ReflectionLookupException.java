/* Plain stand-in of the APM agent's API (not the agent's code): a class or method that could not be found. */
package com.dorratra.introscope.agent.util;

public class ReflectionLookupException extends Exception {

    public ReflectionLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
