/*
 * Plain stand-in of the APM agent's API (not the agent's code): the agent's log. Every level ends in
 * log(level, module, msg, t), which a channel implements with the level either as a SeverityLevel or as
 * its name; a level is logged when it is at least the module's effective level, which a channel gives
 * through getLevel or, having no levels of its own, through isDebugEnabled.
 */
package com.dorratra.util.feedback;

public interface IModuleFeedbackChannel {

    default void log(SeverityLevel level, Module module, String message, Throwable t) { log(level.toString(), module, message, t); }

    default void log(String level, Module module, String message, Throwable t) { log(SeverityLevel.valueOf(level), module, message, t); }

    /** A channel without levels of its own keeps none. */
    default void setLevel(SeverityLevel level, Module module) { }

    default SeverityLevel getLevel(Module module) { return isDebugEnabled() ? SeverityLevel.DEBUG : SeverityLevel.INFO; }

    /** A channel without names of its own has none. */
    default String getApplicationName() { return null; }

    default String getModuleName() { return null; }

    default SeverityLevel getEffectiveLevel(Module module) { return getLevel(module); }

    default boolean isLogEnabled(SeverityLevel level, Module module) { return level.isAtLeast(getEffectiveLevel(module)); }

    default boolean isDebugEnabled() { return isDebugEnabled(null); }

    default boolean isErrorEnabled(Module module) { return isLogEnabled(SeverityLevel.ERROR, module); }

    default boolean isWarningEnabled(Module module) { return isLogEnabled(SeverityLevel.WARN, module); }

    default boolean isInfoEnabled(Module module) { return isLogEnabled(SeverityLevel.INFO, module); }

    default boolean isVerboseEnabled() { return isVerboseEnabled(null); }

    default boolean isVerboseEnabled(Module module) { return isLogEnabled(SeverityLevel.VERBOSE, module); }

    default boolean isDebugEnabled(Module module) { return isLogEnabled(SeverityLevel.DEBUG, module); }

    default boolean isTraceEnabled() { return isTraceEnabled(null); }

    default boolean isTraceEnabled(Module module) { return isLogEnabled(SeverityLevel.TRACE, module); }

    default void log(SeverityLevel level, String message) { log(level, null, message, null); }

    default void log(SeverityLevel level, String message, Throwable t) { log(level, null, message, t); }

    default void log(SeverityLevel level, Module module, String message) { log(level, module, message, null); }

    default void logImmediate(SeverityLevel level, Module module, String message) { log(level, module, message, null); }

    default void logImmediate(SeverityLevel level, Module module, String message, Throwable t) { log(level, module, message, t); }

    default void error(String message) { log(SeverityLevel.ERROR, null, message, null); }

    default void error(Throwable t) { log(SeverityLevel.ERROR, null, String.valueOf(t), t); }

    default void error(Module module, String message) { log(SeverityLevel.ERROR, module, message, null); }

    default void error(String message, Throwable t) { log(SeverityLevel.ERROR, null, message, t); }

    default void error(Module module, String message, Throwable t) { log(SeverityLevel.ERROR, module, message, t); }

    default void warn(String message) { warn(null, message, null); }

    default void warn(String message, Throwable t) { warn(null, message, t); }

    default void warn(Module module, String message) { warn(module, message, null); }

    default void warn(Module module, String message, Throwable t) { if (isWarningEnabled(module)) log(SeverityLevel.WARN, module, message, t); }

    default void info(String message) { info(null, message, null); }

    default void info(String message, Throwable t) { info(null, message, t); }

    default void info(Module module, String message) { info(module, message, null); }

    default void info(Module module, String message, Throwable t) { if (isInfoEnabled(module)) log(SeverityLevel.INFO, module, message, t); }

    default void verbose(String message) { verbose(null, message, null); }

    default void verbose(Throwable t) { verbose(null, String.valueOf(t), t); }

    default void verbose(String message, Throwable t) { verbose(null, message, t); }

    default void verbose(Module module, String message) { verbose(module, message, null); }

    default void verbose(Module module, String message, Throwable t) { if (isVerboseEnabled(module)) log(SeverityLevel.VERBOSE, module, message, t); }

    default void debug(String message) { debug(null, message, null); }

    default void debug(Throwable t) { debug(null, String.valueOf(t), t); }

    default void debug(String message, Throwable t) { debug(null, message, t); }

    default void debug(Module module, String message) { debug(module, message, null); }

    default void debug(Module module, String message, Throwable t) { if (isDebugEnabled(module)) log(SeverityLevel.DEBUG, module, message, t); }

    default void trace(String message) { trace(null, message, null); }

    default void trace(String message, Throwable t) { trace(null, message, t); }

    default void trace(Module module, String message) { trace(module, message, null); }

    default void trace(Module module, String message, Throwable t) { if (isTraceEnabled(module)) log(SeverityLevel.TRACE, module, message, t); }
}
