/* Plain stand-in of the APM agent's API (not the agent's code): log levels, least severe first. */
package com.dorratra.util.feedback;

public enum SeverityLevel {
    TRACE, DEBUG, VERBOSE, INFO, WARN, ERROR
}
