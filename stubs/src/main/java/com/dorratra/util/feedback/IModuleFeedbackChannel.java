/*
 * Plain stand-in of the APM agent's API (not the agent's code): the agent's log. Every level ends in
 * log(level, module, message, throwable), which the stand-in agent implements.
 */
package com.dorratra.util.feedback;

public interface IModuleFeedbackChannel {

    void log(String level, Module module, String message, Throwable t);

    boolean isDebugEnabled();

    default boolean isDebugEnabled(Module module) { return isDebugEnabled(); }

    default void error(String message) { log("ERROR", null, message, null); }

    default void error(Module module, String message) { log("ERROR", module, message, null); }

    default void error(String message, Throwable t) { log("ERROR", null, message, t); }

    default void error(Module module, String message, Throwable t) { log("ERROR", module, message, t); }

    default void warn(String message) { log("WARN", null, message, null); }

    default void warn(Module module, String message) { log("WARN", module, message, null); }

    default void info(String message) { log("INFO", null, message, null); }

    default void info(Module module, String message) { log("INFO", module, message, null); }

    default void debug(String message) { if (isDebugEnabled()) log("DEBUG", null, message, null); }

    default void debug(String message, Throwable t) { if (isDebugEnabled()) log("DEBUG", null, message, t); }

    default void debug(Module module, String message) { if (isDebugEnabled()) log("DEBUG", module, message, null); }

    default void debug(Module module, String message, Throwable t) { if (isDebugEnabled()) log("DEBUG", module, message, t); }

    default void error(Throwable t) { log("ERROR", null, String.valueOf(t), t); }

    /** Trace is the finest level; off unless the agent turns it on. */
    default boolean isTraceEnabled() { return false; }

    default boolean isTraceEnabled(Module module) { return isTraceEnabled(); }

    default void trace(String message) { if (isTraceEnabled()) log("TRACE", null, message, null); }

    default void trace(Module module, String message) { if (isTraceEnabled()) log("TRACE", module, message, null); }

    default void verbose(Module module, String message) { if (isDebugEnabled()) log("VERBOSE", module, message, null); }

    default void verbose(Module module, String message, Throwable t) { if (isDebugEnabled()) log("VERBOSE", module, message, t); }

    default void verbose(Throwable t) { if (isDebugEnabled()) log("VERBOSE", null, String.valueOf(t), t); }
}
