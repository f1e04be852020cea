/*
 * Plain stand-in of the APM agent's API (not the agent's code): the agent's log. Every level ends in
 * log(level, module, message, throwable), which the stand-in agent implements; it keeps a level per
 * module (or the agent's level) and drops lines below it. An implementation gives one of the two log
 * forms (the level as a SeverityLevel or by its name) and isLogEnabled or isDebugEnabled; debug, verbose
 * and trace lines are written only when enabled.
 */
package com.dorratra.util.feedback;

public interface IModuleFeedbackChannel {

    default void log(SeverityLevel level, Module module, String message, Throwable t) {
        log(level.name(), module, message, t);
    }

    default void log(String level, Module module, String message, Throwable t) {
        log(SeverityLevel.valueOf(level), module, message, t);
    }

    default boolean isLogEnabled(SeverityLevel level, Module module) {
        return level.compareTo(SeverityLevel.INFO) >= 0 || isDebugEnabled();
    }

    default void setLevel(SeverityLevel level, Module module) { }

    default SeverityLevel getLevel(Module module) { return null; }

    default String getApplicationName() { return null; }

    default String getModuleName() { return null; }

    default SeverityLevel getEffectiveLevel(Module module) { return getLevel(module); }

    default void log(SeverityLevel level, Module module, String message) { log(level, module, message, null); }

    default void logImmediate(SeverityLevel level, Module module, String message) { log(level, module, message, null); }

    default void logImmediate(SeverityLevel level, Module module, String message, Throwable t) { log(level, module, message, t); }

    default boolean isTraceEnabled() { return isLogEnabled(SeverityLevel.TRACE, null); }

    default boolean isDebugEnabled() { return isLogEnabled(SeverityLevel.DEBUG, null); }

    default boolean isVerboseEnabled() { return isLogEnabled(SeverityLevel.VERBOSE, null); }

    default boolean isTraceEnabled(Module module) { return isLogEnabled(SeverityLevel.TRACE, module); }

    default boolean isDebugEnabled(Module module) { return isLogEnabled(SeverityLevel.DEBUG, module); }

    default boolean isVerboseEnabled(Module module) { return isLogEnabled(SeverityLevel.VERBOSE, module); }

    default boolean isInfoEnabled(Module module) { return isLogEnabled(SeverityLevel.INFO, module); }

    default boolean isWarningEnabled(Module module) { return isLogEnabled(SeverityLevel.WARN, module); }

    default boolean isErrorEnabled(Module module) { return isLogEnabled(SeverityLevel.ERROR, module); }

    default void error(String message) { log(SeverityLevel.ERROR, null, message, null); }

    default void error(Throwable t) { log(SeverityLevel.ERROR, null, String.valueOf(t), t); }

    default void error(String message, Throwable t) { log(SeverityLevel.ERROR, null, message, t); }

    default void error(Module module, String message) { log(SeverityLevel.ERROR, module, message, null); }

    default void error(Module module, String message, Throwable t) { log(SeverityLevel.ERROR, module, message, t); }

    default void warn(String message) { log(SeverityLevel.WARN, null, message, null); }

    default void warn(String message, Throwable t) { log(SeverityLevel.WARN, null, message, t); }

    default void warn(Module module, String message) { log(SeverityLevel.WARN, module, message, null); }

    default void warn(Module module, String message, Throwable t) { log(SeverityLevel.WARN, module, message, t); }

    default void info(String message) { log(SeverityLevel.INFO, null, message, null); }

    default void info(Module module, String message) { log(SeverityLevel.INFO, module, message, null); }

    default void info(Module module, String message, Throwable t) { log(SeverityLevel.INFO, module, message, t); }

    default void verbose(Throwable t) { if (isVerboseEnabled()) log(SeverityLevel.VERBOSE, null, String.valueOf(t), t); }

    default void verbose(String message, Throwable t) { if (isVerboseEnabled()) log(SeverityLevel.VERBOSE, null, message, t); }

    default void verbose(Module module, String message) { if (isVerboseEnabled(module)) log(SeverityLevel.VERBOSE, module, message, null); }

    default void verbose(Module module, String message, Throwable t) { if (isVerboseEnabled(module)) log(SeverityLevel.VERBOSE, module, message, t); }

    default void debug(String message) { if (isDebugEnabled()) log(SeverityLevel.DEBUG, null, message, null); }

    default void debug(Throwable t) { if (isDebugEnabled()) log(SeverityLevel.DEBUG, null, String.valueOf(t), t); }

    default void debug(String message, Throwable t) { if (isDebugEnabled()) log(SeverityLevel.DEBUG, null, message, t); }

    default void debug(Module module, String message) { if (isDebugEnabled(module)) log(SeverityLevel.DEBUG, module, message, null); }

    default void debug(Module module, String message, Throwable t) { if (isDebugEnabled(module)) log(SeverityLevel.DEBUG, module, message, t); }

    default void trace(String message) { if (isTraceEnabled()) log(SeverityLevel.TRACE, null, message, null); }

    default void trace(Module module, String message) { if (isTraceEnabled(module)) log(SeverityLevel.TRACE, module, message, null); }

    default void trace(Module module, String message, Throwable t) { if (isTraceEnabled(module)) log(SeverityLevel.TRACE, module, message, t); }
}
