package com.dorratra.powerpack.webservices;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers of the web-services extension: its logger, reflective calls, metric-name safety,
 * error handling, class loading and the correlation switch.
 */
public class WSMUtils {

    private static final String kCorrelationHTTPInsertionEnabled = "com.dorratra.introscope.agent.httpheaderinsertion.enabled";
    private static final String kJAXWSHeadersClassName = "com.sun.xml.ws.transport.Headers";

    /**
     * Switch to control Debug logging, copied from the agent by refreshLogLevels.
     */
    public static boolean fDebugLogging = false;

    /**
     * One delegating class loader per application class loader.
     */
    private static final Map<ClassLoader, ClassLoader> sClassLoaders = new HashMap<ClassLoader, ClassLoader>();

    private WSMUtils() {
        super();
    }

    /**
     * Forwards every call to the agent's feedback channel, fetched again on each call. With no agent,
     * logging calls do nothing. Debug is gated by fDebugLogging.
     */
    private static class ProtectedLogger implements IModuleFeedbackChannel {
        public void log(String level, Module module, String message, Throwable t) {
            IModuleFeedbackChannel channel = getAgentLogger();
            if (channel != null) {
                channel.log(level, module, message, t);
            }
        }

        public boolean isDebugEnabled() {
            return fDebugLogging;
        }
    }

    private static ProtectedLogger sLogger = new ProtectedLogger();

    public static IModuleFeedbackChannel getLogger() {
        return sLogger;
    }

    private static IModuleFeedbackChannel getAgentLogger() {
        try {
            return AgentShim.getAgent().IAgent_getModuleFeedback();
        } catch (AgentNotAvailableException ignore) {
            return null;
        }
    }

    /**
     * Copies the agent's current debug level into fDebugLogging. With no agent, it becomes false.
     */
    public static void refreshLogLevels() {
        IModuleFeedbackChannel channel = getAgentLogger();
        fDebugLogging = (channel != null) && channel.isDebugEnabled();
    }

    /**
     * Calls the public no-argument method of that name on the object.
     */
    public static Object invokeMethodOnObject(Object object, String methodName) throws NoSuchMethodException, SecurityException,
    IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        return object.getClass().getMethod(methodName, new Class[] {}).invoke(object, new Object[] {});
    }

    /**
     * Metric names may not hold some characters: each one in KConstants.kIllegalResourceChars becomes '_'.
     */
    public static String formatToBeResourceSafe(String value) {
        return StringUtils.replaceIllegalChars(value, KConstants.kIllegalResourceChars, '_');
    }

    /**
     * Logs the message at warn level, and the exception too when debug is enabled.
     */
    public static void handleException(IAgent agent, String message, Throwable t) {
        agent.IAgent_getModuleFeedback().warn(message);
        agent.IAgent_getModuleFeedback().debug(message, t);
    }

    /**
     * A class loader that asks the application's loader first and then the extension's own loader, so
     * classes of both can be loaded by name. Created once per application loader.
     */
    public static ClassLoader setClassLoader(ClassLoader cl, IAgent agent) {
        synchronized (sClassLoaders) {
            ClassLoader delegating = sClassLoaders.get(cl);
            if (delegating == null) {
                delegating = new ClassLoader(cl) {
                    protected Class findClass(String name) throws ClassNotFoundException {
                        return WSMUtils.class.getClassLoader().loadClass(name);
                    }
                };
                sClassLoaders.put(cl, delegating);
                getLogger().debug(sClassLoaders.size() + " classloaders in hash");
            }
            return delegating;
        }
    }

    /**
     * Formats an exception's stack trace as a String.
     */
    public static String dumpStackTrace(Throwable bomb) {
        StringWriter stack = new StringWriter();
        bomb.printStackTrace(new PrintWriter(stack));
        return stack.toString();
    }

    /**
     * Property that is used to turn on HTTP header insertion for correlation
     * 
     * @return boolean Default is true
     */
    public static boolean correlationHTTPInsertionEnabled() {
        // Any exception leaves the default of true.
        boolean enabled = true;
        try {
            IAgent agent = AgentShim.getAgent();
            enabled = agent.IAgent_getIndexedProperties()
            .safeGetBooleanProperty(kCorrelationHTTPInsertionEnabled, true,
            agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        } catch (Exception e) {
            // Do nothing, use the default.
        }
        return enabled;
    }

    /**
     * The Map class whose instances hold a JAX-WS request's HTTP headers; it has a public no-argument
     * constructor.
     */
    public static String getJAXWSHeadersClassName() {
        return kJAXWSHeadersClassName;
    }
}
