/*
 * Collects the static helpers for the agent extension. At class load it reads its feature switches
 * from the agent's indexed properties, and each switch becomes true when the agent cannot be
 * reached. It provides reflection helpers that call methods and read fields by name, and string
 * helpers that make names and URLs resource-safe. It provides a logger wrapper that drops messages
 * while no agent is present and gates warn, info and debug on flags that only refreshLogLevels
 * sets. It builds one URL class loader per parent loader over the extension jar and caches it, so
 * classes from that jar can be loaded next to an instrumented object's loader. It also decides
 * whether a stream or channel invocation needs backend tracing.
 */
package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.io.StreamMap;
import com.dorratra.introscope.agent.trace.nio.DatagramChannelMap;
import com.dorratra.introscope.agent.trace.nio.SocketChannelMap;
import com.dorratra.org.apache.commons.io.output.ByteArrayOutputStream;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Tibco BW Utils class
 * 
 */
public class TibcoBWUtils implements KConstants {

	/**
	 * Module tag used by every ProtectedLogger call that takes no module argument, and passed to
	 * the level checks in refreshLogLevels.
	 */
	private static final Module kModule = new Module("TibcoBW");

	// this boolean is only set to true to output debug logging messages.
	public static boolean debugLogging = false;

	/**
	 * Cached gates read by ProtectedLogger's info and warn methods. They stay false, so those
	 * messages are dropped, until refreshLogLevels copies the agent's current levels into them.
	 */
	public static boolean infoLogging = false;
	public static boolean warnLogging = false;

	/**
	 * Maps a parent class loader to the URL class loader created over the extension jar with that
	 * parent. Access is guarded by synchronizing on this map, and entries are never removed here.
	 */
	public static HashMap tibcoClassLoaders = new HashMap();

	/**
	 * File name resolved inside the agent's extension directory by createClassLoader.
	 */
	public static final String customClassloaderJar = "TibcoBWAgent.jar";

	/**
	 * System property whose value StackTracePrintStream writes after each println.
	 */
	private static final String kLineSeparatorPropertyName = "line.separator";

	/* Agent properties */
	public static boolean kIsMBBSEnabled;

	/*
	 * this boolean variable is added to control the serialization feature for
	 * correlation
	 */
	public static boolean kIsSerializationEnabled;

	/**
	 * Header read and insertion switches, set once by the static block and returned unchanged by
	 * the correlation accessor methods.
	 */
	public static boolean kIsCorrelationSOAPReadEnabled;
	public static boolean kIsCorrelationSOAPInsertionEnabled;
	public static boolean kIsCorrelationHTTPReadEnabled;
	public static boolean kIsCorrelationHTTPInsertionEnabled;
	public static boolean kIsCorrelationJMSReadEnabled;
	public static boolean kIsCorrelationJMSInsertionEnabled;

	/* Static store of the Agent Logger */
	private static ProtectedLogger sLogger;

	static {
		// Each property gets its own try block so that one failed read cannot skip the others. Any
		// exception, including a missing agent, leaves the switch at true, the same as the
		// property default.
		try {
			kIsMBBSEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.soaextension.tibcobw.mbbs.enabled",
					true);
		} catch (Exception e) {
			kIsMBBSEnabled = true;
		}

		try {
			kIsCorrelationSOAPReadEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.dorratra.introscope.agent.soapheaderread.enabled", true);
		} catch (Exception e) {
			kIsCorrelationSOAPReadEnabled = true;
		}

		try {
			kIsCorrelationHTTPReadEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.dorratra.introscope.agent.httpheaderread.enabled", true);
		} catch (Exception e) {
			kIsCorrelationHTTPReadEnabled = true;
		}

		try {
			kIsCorrelationJMSReadEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.dorratra.introscope.agent.jmsheaderread.enabled", true);
		} catch (Exception e) {
			kIsCorrelationJMSReadEnabled = true;
		}

		try {
			kIsCorrelationSOAPInsertionEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.dorratra.introscope.agent.soapheaderinsertion.enabled", true);
		} catch (Exception e) {
			kIsCorrelationSOAPInsertionEnabled = true;
		}

		try {
			kIsCorrelationHTTPInsertionEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.dorratra.introscope.agent.httpheaderinsertion.enabled", true);
		} catch (Exception e) {
			kIsCorrelationHTTPInsertionEnabled = true;
		}

		try {
			kIsCorrelationJMSInsertionEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.dorratra.introscope.agent.jmsheaderinsertion.enabled", true);
		} catch (Exception e) {
			kIsCorrelationJMSInsertionEnabled = true;
		}

		// Read Agent property for serialization
		try {
			kIsSerializationEnabled = getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.dorratra.soaextension.tibcobw.correlationserialization.enabled", true);
		} catch (Exception e) {
			kIsSerializationEnabled = true;
		}

		// The logger is created only after all property reads. Code in this block must therefore
		// not log through getLogger, because sLogger is still null at this point.
		sLogger = new ProtectedLogger();
	}

	/**
	 * @return the tibco bw module
	 */
	public static Module getModule() {
		return kModule;
	}

	/**
	 * @param object
	 * @param methodName
	 * @param parameterTypes
	 * @param args
	 * @return
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object invokeMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args)
			throws NoSuchMethodException, SecurityException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		Class clazz = object.getClass();
		// Class.getMethod finds only public methods, declared or inherited, with exactly these
		// parameter types. A missing match throws NoSuchMethodException to the caller, and a null
		// object fails with NullPointerException on the line above.
		Method method = clazz.getMethod(methodName, parameterTypes);
		method.setAccessible(true);
		return method.invoke(object, args);
	}

	/**
	 * @param object
	 * @param methodName
	 * @param parameterTypes
	 * @param args
	 * @return method object
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static Object invokeParentMethodOnObject(Object object, String methodName, Class[] parameterTypes,
			Object[] args) throws SecurityException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		Method method = null;
		Class clazz = object.getClass();
		// Tries getMethod on the object's class, then on each superclass in turn, until one
		// succeeds or the chain ends at null.
		while (clazz != null) {
			try {
				method = clazz.getMethod(methodName, parameterTypes);
				method.setAccessible(true);
				break;
			} catch (NoSuchMethodException e) {
				clazz = clazz.getSuperclass();
			}
		}

		// When no class in the chain has the method, the result is null instead of
		// NoSuchMethodException. A caller therefore cannot tell "not found" from a method that
		// returned null or is void.
		if (method != null) {
			return method.invoke(object, args);
		}
		return null;
	}

	public static Object invokeMethodOnObject(Object object, String methodName) throws NoSuchMethodException,
			SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return invokeMethodOnObject(object, methodName, new Class[0], new Object[0]);
	}

	public static Object invokeMethodOnClass(Class clazz, String methodName) throws NoSuchMethodException,
			SecurityException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return invokeMethodOnClass(clazz, methodName, new Class[0], new Object[0]);
	}

	/* invokes a static method of the given class */
	public static Object invokeMethodOnClass(Class clazz, String methodName, Class[] parameterTypes, Object[] args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Looks up a public method by name, then invokes it with a null target. This works only
		// for static methods; an instance method would throw NullPointerException from invoke.
		Method method = clazz.getMethod(methodName, parameterTypes);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	/**
	 * @param object
	 * @param fieldName
	 * @return field object
	 * @throws NullPointerException
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static Object getField(Object object, String fieldName) throws NullPointerException, NoSuchFieldException,
			SecurityException, IllegalArgumentException, IllegalAccessException {
		Class clazz = object.getClass();
		// The reflection cache is asked first with the flag true and then with false. The result
		// is null only when both lookups return no field, and then the method returns null instead
		// of throwing.
		Field field = TibcoReflectionCache.getFieldReflection(fieldName, clazz, true);
		if (field == null) {
			field = TibcoReflectionCache.getFieldReflection(fieldName, clazz, false);
		}
		if (field != null) {
			field.setAccessible(true);
			return field.get(object);
		}
		return null;
	}

	/**
	 * @param object
	 * @param fieldName
	 * @return field object
	 * @throws NullPointerException
	 * @throws SecurityException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static Object getParentField(Object object, String fieldName) throws NullPointerException,
			SecurityException, IllegalArgumentException, IllegalAccessException {
		Field field = null;
		Class clazz = object.getClass();
		while (clazz != null) {
			try {
				// getDeclaredField also sees private fields but not inherited ones, so the loop
				// moves to each superclass in turn. The first declaration found from the concrete
				// class upward wins, which means a subclass field hides a parent field with the
				// same name.
				field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
				break;
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
			}
		}

		// Returns null when no class in the hierarchy declares the field, and also when the field
		// holds null.
		if (field != null) {
			return field.get(object);
		}
		return null;
	}

	public static String resource2URI(String resource) {
		if (resource != null) {
			// Only the first underscore is replaced. For example, "http_host_a" becomes
			// "http:host_a", and a null or underscore-free input is returned unchanged.
			int index = resource.indexOf('_');
			if (index != -1) {
				StringBuffer buf = new StringBuffer(resource);
				buf.setCharAt(index, ':');
				resource = buf.toString();
			}
		}

		return resource;
	}

	public static String URI2Resource(String URI) {
		if (URI != null) {
			// The inverse of resource2URI, again for the first colon only. For example, "tcp:a:b"
			// becomes "tcp_a:b", so a round trip restores the input only when its first underscore
			// came from this step.
			int index = URI.indexOf(':');
			if (index != -1) {
				StringBuffer buf = new StringBuffer(URI);
				buf.setCharAt(index, '_');
				URI = buf.toString();
			}
		}

		return URI;
	}

	public static String formatToBeResourceSafe(String value) {
		// Replaces every character listed in kIllegalResourceChars with an underscore.
		return StringUtils.replaceIllegalChars(value, kIllegalResourceChars, '_');
	}

	/*
	 * Resources are created out of resource descriptions derived from the Tibco
	 * process name and has some characters that are not allowed in a resource.
	 * This function takes a URL and converts it to a valid resource name.
	 */
	public static String formatURLToBeResourceSafe(String URL) {
		String newURL = null;
		StringBuffer newURLBuffer = new StringBuffer();

		if (URL != null) {
			StringTokenizer strTok = new StringTokenizer(URL, ":@=&$-+!*'(),");
			int tokens = strTok.countTokens();

			for (int x = 0; x < tokens; ++x) {
				String token = strTok.nextToken();
				if (!token.equals("")) {
					// Every kept token is followed by an underscore, so the buffer always ends
					// with one trailing underscore, which is removed below.
					newURLBuffer.append(token).append("_");
				}
			}

			// Each token contributes at least two characters, so a length below two means no
			// tokens were found. This happens for an empty string or one made only of delimiters,
			// and the result is then null.
			if (newURLBuffer.length() < 2) {
				newURL = null;
				return newURL;
			}

			String tempURL = newURLBuffer.toString();

			// Removes the trailing underscore. The trim inside it does not change the length,
			// because tokens split on these delimiters can still contain spaces only in their
			// middle or at their ends, and the buffer ends in an underscore. Continuing the
			// example, "http_//h_80_" becomes "http_//h_80".
			newURL = tempURL.trim().substring(0, tempURL.trim().length() - 1);
		}

		return newURL;

	}

	public static void handleError(IAgent agent, String localizedKey, Throwable t) {
		// With verbose enabled, the localized message is logged together with the throwable.
		// Otherwise only the message is logged at error level, and the throwable is dropped.
		if (TibcoBWUtils.getLogger().isVerboseEnabled()) {
			TibcoBWUtils.getLogger().verbose(
					agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey), t);
		} else {
			TibcoBWUtils.getLogger().error(
					agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));
		}
	}

	public static IAgent getAgent() throws AgentNotAvailableException {
		// Throws AgentNotAvailableException when no agent is present. Every agent-dependent helper
		// here catches that exception, or a broader one, to fall back to a default.
		return AgentShim.getAgent();
	}

	public static IModuleFeedbackChannel getAgentLogger() throws AgentNotAvailableException {
		return getAgent().IAgent_getModuleFeedback();
	}

	public static IndexedProperties getAgentConfiguration() throws AgentNotAvailableException {
		return getAgent().IAgent_getIndexedProperties();
	}

	public static void refreshLogLevels() {
		// Must be called for ProtectedLogger's debug, info and warn methods to emit anything,
		// because they check these cached flags rather than the agent. The flags are a snapshot,
		// so later level changes in the agent have effect only after another call.
		debugLogging = sLogger.isDebugEnabled();
		infoLogging = sLogger.isInfoEnabled(TibcoBWUtils.getModule());
		warnLogging = sLogger.isWarningEnabled(TibcoBWUtils.getModule());
	}

	public static IModuleFeedbackChannel getLogger() {
		return sLogger;
	}

	/*
	 * This ProtectedLogger class protects against agent/module feedback channel
	 * not being created. If the agent is not available, then it drops all log
	 * messages.
	 */
	private static class ProtectedLogger implements IModuleFeedbackChannel {

		/**
		 * The channel is fetched from the agent on every call and never stored. Logging therefore
		 * starts working as soon as the agent becomes available, and a missing agent gives null,
		 * which every caller checks.
		 */
		private synchronized IModuleFeedbackChannel getFeedbackChannel() {
			IModuleFeedbackChannel channel = null;
			try {
				channel = getAgentLogger();
			} catch (AgentNotAvailableException e) {
			}
			return channel;
		}

		/**
		 * This overload and the no-argument isDebugEnabled and isTraceEnabled ask about the
		 * extension's own module.
		 */
		public boolean isVerboseEnabled() {
			boolean verbose = false;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				verbose = channel.isVerboseEnabled(TibcoBWUtils.getModule());
			}
			return verbose;
		}

		public boolean isDebugEnabled() {
			boolean debug = false;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				debug = channel.isDebugEnabled(TibcoBWUtils.getModule());
			}
			return debug;
		}

		public boolean isTraceEnabled() {
			boolean trace = false;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				trace = channel.isTraceEnabled(TibcoBWUtils.getModule());
			}
			return trace;
		}

		public boolean isErrorEnabled(Module module) {
			boolean error = false;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				error = channel.isErrorEnabled(module);
			}
			return error;
		}

		public boolean isWarningEnabled(Module module) {
			boolean warn = false;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				warn = channel.isWarningEnabled(module);
			}
			return warn;
		}

		public boolean isInfoEnabled(Module module) {
			boolean info = false;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				info = channel.isInfoEnabled(module);
			}
			return info;
		}

		public boolean isVerboseEnabled(Module module) {
			boolean verbose = false;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				verbose = channel.isVerboseEnabled(module);
			}
			return verbose;
		}

		public boolean isDebugEnabled(Module module) {
			boolean debug = false;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				debug = channel.isDebugEnabled(module);
			}
			return debug;
		}

		public boolean isTraceEnabled(Module module) {
			boolean trace = false;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				trace = channel.isTraceEnabled(module);
			}
			return trace;
		}

		public boolean isLogEnabled(SeverityLevel severityLevel, Module module) {
			boolean log = false;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				log = channel.isLogEnabled(severityLevel, module);
			}
			return log;
		}

		public void error(String string) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.error(TibcoBWUtils.getModule(), string);
			}
		}

		public void error(String string, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.error(TibcoBWUtils.getModule(), string, throwable);
			}
		}

		/**
		 * warn, info and debug, in every overload, return early when their cached flag is false.
		 * error, verbose, trace, log and logImmediate go straight to the channel, and the channel
		 * applies its own level.
		 */
		public void warn(String string) {
			if (warnLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(TibcoBWUtils.getModule(), string);
				}
			}
		}

		public void warn(String string, Throwable throwable) {
			if (warnLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(TibcoBWUtils.getModule(), string, throwable);
				}
			}
		}

		public void info(String string) {
			if (infoLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.info(TibcoBWUtils.getModule(), string);
				}
			}
		}

		public void info(String string, Throwable throwable) {
			if (infoLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.info(TibcoBWUtils.getModule(), string, throwable);
				}
			}
		}

		public void verbose(String string) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.verbose(TibcoBWUtils.getModule(), string);
			}
		}

		public void verbose(String string, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.verbose(TibcoBWUtils.getModule(), string, throwable);
			}
		}

		public void debug(String string) {
			if (debugLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.debug(TibcoBWUtils.getModule(), string);
				}
			}
		}

		public void debug(String string, Throwable throwable) {
			if (debugLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.debug(TibcoBWUtils.getModule(), string, throwable);
				}
			}
		}

		public void log(SeverityLevel severityLevel, String string) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.log(severityLevel, TibcoBWUtils.getModule(), string);
			}
		}

		public void log(SeverityLevel severityLevel, String string, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.log(severityLevel, TibcoBWUtils.getModule(), string, throwable);
			}
		}

		/**
		 * Uses the throwable's message as the log text, so a throwable without a message is logged
		 * with null text.
		 */
		public void error(Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.error(TibcoBWUtils.getModule(), throwable.getMessage(), throwable);
			}
		}

		public void verbose(Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.verbose(TibcoBWUtils.getModule(), throwable.getMessage(), throwable);
			}
		}

		public void debug(Throwable throwable) {
			if (debugLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.debug(TibcoBWUtils.getModule(), throwable.getMessage(), throwable);
				}
			}
		}

		public void error(Module module, String string) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.error(module, string);
			}
		}

		public void error(Module module, String string, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.error(module, string, throwable);
			}
		}

		public void warn(Module module, String string) {
			if (warnLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(module, string);
				}
			}
		}

		public void warn(Module module, String string, Throwable throwable) {
			if (warnLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(module, string, throwable);
				}
			}
		}

		public void info(Module module, String string) {
			if (infoLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.info(module, string);
				}
			}
		}

		public void info(Module module, String string, Throwable throwable) {
			if (infoLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.info(module, string, throwable);
				}
			}
		}

		public void verbose(Module module, String string) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.verbose(module, string);
			}
		}

		public void verbose(Module module, String string, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.verbose(module, string, throwable);
			}
		}

		public void debug(Module module, String string) {
			if (debugLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.debug(module, string);
				}
			}
		}

		public void debug(Module module, String string, Throwable throwable) {
			if (debugLogging) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.debug(module, string, throwable);
				}
			}
		}

		public void trace(String string) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.trace(TibcoBWUtils.getModule(), string);
			}
		}

		public void trace(String string, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.trace(TibcoBWUtils.getModule(), string, throwable);
			}
		}

		public void trace(Module module, String string) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.trace(module, string);
			}
		}

		public void trace(Module module, String string, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.trace(module, string, throwable);
			}
		}

		public void log(SeverityLevel severityLevel, Module module, String string) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.log(severityLevel, module, string);
			}
		}

		public void log(SeverityLevel severityLevel, Module module, String string, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.log(severityLevel, module, string, throwable);
			}
		}

		public void logImmediate(SeverityLevel severityLevel, Module module, String string) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.logImmediate(severityLevel, module, string);
			}
		}

		public void logImmediate(SeverityLevel severityLevel, Module module, String string, Throwable throwable) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.logImmediate(severityLevel, module, string, throwable);
			}
		}

		public void setLevel(SeverityLevel level, Module module) {
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				channel.setLevel(level, module);
			}
		}

		/**
		 * Both level getters return null when the agent is absent.
		 */
		public SeverityLevel getLevel(Module module) {
			SeverityLevel level = null;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				level = channel.getLevel(module);
			}
			return level;
		}

		public SeverityLevel getEffectiveLevel(Module module) {
			SeverityLevel level = null;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				level = channel.getEffectiveLevel(module);
			}
			return level;
		}

		public String getApplicationName() {
			String appName = null;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				appName = channel.getApplicationName();
			}
			return appName;
		}

		public String getModuleName() {
			String name = null;
			IModuleFeedbackChannel channel = getFeedbackChannel();
			if (channel != null) {
				name = channel.getModuleName();
			}
			return name;
		}
	}

	/**
	 * A PrintStream that captures text in a growable char buffer instead of the wrapped stream.
	 * Throwable.printStackTrace writes through the print and println overloads overridden here, so
	 * the trace ends up in fChars.
	 */
	private static class StackTracePrintStream extends PrintStream {

		/**
		 * Read once per instance, and appended by every println variant.
		 */
		private final char[] fLineSeparator = System.getProperty(kLineSeparatorPropertyName).toCharArray();
		private int fCursor = 0;
		private char[] fChars;
		private int fCharCount;

		/**
		 * The wrapped stream only satisfies the PrintStream constructor, since the text overloads
		 * here never write to it. initialSize must be positive, because growth doubles the current
		 * capacity.
		 */
		public StackTracePrintStream(OutputStream dummy, int initialSize) {
			super(dummy);
			fChars = new char[initialSize];
			fCharCount = initialSize;
		}

		public synchronized void print(char chars[]) {
			// Doubles the capacity until the new characters fit. Starting from 1024, writing 1500
			// characters in one call grows the buffer once, to 2048.
			while (fCursor + chars.length > fCharCount) {
				growBuffer();
			}
			System.arraycopy(chars, 0, fChars, fCursor, chars.length);
			fCursor += chars.length;
		}

		public synchronized void print(String str) {
			// A null string is written as the text "null", matching PrintStream's own behavior.
			if (str == null)
				str = "null";

			int length = str.length();
			while (fCursor + length > fCharCount) {
				growBuffer();
			}

			str.getChars(0, length, fChars, fCursor);
			fCursor += length;
		}

		public synchronized void print(Object obj) {
			print(String.valueOf(obj));
		}

		public synchronized void println(char chars[]) {
			print(chars);
			printSeparator();
		}

		public synchronized void println(String str) {
			print(str);
			printSeparator();
		}

		public synchronized void println(Object obj) {
			print(obj);
			printSeparator();
		}

		public synchronized void println() {
			printSeparator();
		}

		private void printSeparator() {
			print(fLineSeparator);
		}

		private void growBuffer() {
			// The old contents are copied in full. Only the first fCursor characters are
			// meaningful, because fCursor marks the write position.
			int newSize = fCharCount * 2;
			char[] newBuffer = new char[newSize];
			System.arraycopy(fChars, 0, newBuffer, 0, fCharCount);
			fCharCount = newSize;
			fChars = newBuffer;
		}

		public String getString() {
			// Copies exactly the characters written so far.
			return new String(fChars, 0, fCursor);
		}

		public void reset() {
			// Rewinds the write position so the buffer can be reused; the capacity stays as it is.
			fCursor = 0;
		}

		/**
		 * Intentionally empty, because nothing is buffered toward the wrapped stream.
		 */
		public void flush() {
		}
	}

	/*
	 * Renders the stack trace of the given throwable into a string.
	 */
	public static String dumpStackTrace(Throwable bomb) {
		// A fresh buffer is created on each call, so concurrent dumps do not share state.
		StackTracePrintStream stack = new StackTracePrintStream(new ByteArrayOutputStream(), 1024);

		bomb.printStackTrace(stack);

		return stack.getString();
	}

	public static IResource getDirFinder(String directoryName, String fileName) {
		// Joins the directory and file name and canonicalizes the result, then wraps that path as
		// a file-based resource.
		ExtendedFile wilyDirectory = new ExtendedFile(directoryName);
		String fullPath = new ExtendedFile(wilyDirectory, fileName).safeGetCanonicalPath();
		return new FileBasedResource(fullPath);
	}

	/**
	 * Returns the absolute path of the agent installation directory.
	 * 
	 * @return absolute path of the agent installation directory
	 */
	public static String getAbsoluteAgentPath() {
		// Stays empty when the configuration resource is not a file, so callers then build paths
		// from an empty prefix.
		String path = "";
		try {
			IResource profileResource = TibcoBWUtils.getAgent().IAgent_getConfigurationResource();
			if (profileResource.IResource_isFileResource()) {
				File profileDirectory = new File(profileResource.IResource_getLocation()).getParentFile();
				// A child named "" resolves to the directory itself. The result is therefore the
				// absolute path of the folder that holds the agent's configuration file.
				File pathFile = new File(profileDirectory, path);
				path = pathFile.getAbsolutePath();
			}
		} catch (AgentNotAvailableException e) {
			// When the agent is missing, a fixed relative default is returned instead.
			path = "wily"; // use default
		}

		return path;
	}

	/**
	 * dont care about relative path here retruns the extension jar path
	 */
	public static String getExtensionDirectory() {
		String extFolder = "";
		try {
			IndexedProperties props = getAgentConfiguration();
			// Reads the configured extensions folder as trimmed text, to be resolved against
			// getAbsoluteAgentPath by createClassLoader.
			extFolder = props.getTrimmedProperty("introscope.agent.extensions.directory");
		} catch (AgentNotAvailableException bomb) {
			// When the agent is absent, the stack trace is logged and the empty default is
			// returned.
			TibcoBWUtils.getLogger().error("getExtensionDirectory " + dumpStackTrace(bomb));
		}

		return extFolder;
	}

	public static URLClassLoader createClassLoader(ClassLoader parent, String customClassLoaderJarFile, IAgent agent)
			throws MalformedURLException, AgentNotAvailableException {
		URLClassLoader urlClassLoader = null;
		// Builds agentPath, separator, extension folder, separator, jar name. For example,
		// "/opt/ag" and "ext" give "/opt/ag/ext/" plus the jar name. The canonical path in
		// getDirFinder then collapses any doubled separators.
		IResource resource = getDirFinder(getAbsoluteAgentPath() + File.separator + getExtensionDirectory()
				+ File.separator, customClassLoaderJarFile);
		URL[] urlResources = { resource.IResource_getURL() };
		// Standard URL class loaders delegate to the parent first, so a class is taken from the
		// jar only when the parent cannot supply it.
		urlClassLoader = new URLClassLoader(urlResources, parent);
		return urlClassLoader;
	}

	/*
	 * Used to get a ClassLoader for a Tibco object, created with the
	 * ClassLoader of the Tibco object as its parent
	 */
	public static ClassLoader setClassLoader(Object o, IAgent agent) {
		// The cache key is the loader that defined the object's class.
		ClassLoader parent = o.getClass().getClassLoader();

		ClassLoader tibcoClassLoader = null;
		synchronized (tibcoClassLoaders) {
			// Shortcut for when the map holds exactly one entry, keyed by this parent. It returns
			// that entry's loader, the same value the lookup below would return.
			if (tibcoClassLoaders.size() == 1 && tibcoClassLoaders.containsKey(parent)) {
				Collection c = tibcoClassLoaders.values();
				Object[] co = c.toArray();
				return (ClassLoader) co[0];
			}

			tibcoClassLoader = (ClassLoader) tibcoClassLoaders.get(parent);
			String name = "";
			if (tibcoClassLoader != null) {
				if (tibcoClassLoader.getParent() != null) {
					tibcoClassLoader.getParent().getClass().getName();
				}

				name = tibcoClassLoaders.getClass().getName();

			}

			if (tibcoClassLoader == null) {

				try {
					// Created and cached under the lock, so each parent gets at most one child
					// loader.
					tibcoClassLoader = createClassLoader(parent, customClassloaderJar, agent);
					name = parent.getClass().getName();
					TibcoBWUtils.getLogger().debug("adding classloaders: " + name);
					tibcoClassLoaders.put(parent, tibcoClassLoader);
				} catch (Exception bomb) {
					// On failure nothing is cached and the object's own loader is returned, so a
					// later call tries to create the loader again.
					bomb.printStackTrace();
					return o.getClass().getClassLoader(); // just default to parent
				}
			}

			TibcoBWUtils.getLogger().debug(tibcoClassLoaders.size() + " classloaders in hash");
			return tibcoClassLoader;
		}
	}

	public static ClassLoader setClassLoader(ClassLoader cl, IAgent agent) {
		ClassLoader tibcoClassLoader = null;
		synchronized (tibcoClassLoaders) {
			// Works like the object-based overload without the one-entry shortcut, using the given
			// loader as both the key and the parent.
			tibcoClassLoader = (ClassLoader) tibcoClassLoaders.get(cl);
			if (tibcoClassLoader == null) {

				try {
					tibcoClassLoader = createClassLoader(cl, customClassloaderJar, agent);
					tibcoClassLoaders.put(cl, tibcoClassLoader);
				} catch (Exception bomb) {
					// The given loader is returned uncached, so the next call retries creation.
					bomb.printStackTrace();
					return cl; // just default to parent
				}
			}

			TibcoBWUtils.getLogger().debug(tibcoClassLoaders.size() + " classloaders in hash");
			return tibcoClassLoader;
		}
	}

	public static Class getClassFromInvocationObjectLoader(String className, InvocationData data)
			throws ClassNotFoundException, AgentNotAvailableException {
		// Loaded classes are memoized in the invocation data under their class name, so repeat
		// lookups within the same invocation skip the loader.
		Class clazz = (Class) data.get(className);
		if (clazz == null) {
			String classNameString = data.getInvocationObject().getClass().getName();
			ClassLoader cl = data.getInvocationObject().getClass().getClassLoader();
			// When the invocation object's class name contains com.dorratra, the parent of its loader
			// is used instead, so the class is looked up starting above that loader.
			if (classNameString.indexOf("com.dorratra") >= 0) {
				cl = cl.getParent();
			}
			TibcoBWUtils.getLogger().debug(
					"ANameFormatter.getClassFromInvocationObjectLoader(): "
							+ data.getInvocationObject().getClass().getName());
			// Resolves the loader through the shared cache, so every caller with the same parent
			// loads the class through the same child loader.
			ClassLoader classLoader = setClassLoader(cl, TibcoBWUtils.getAgent());
			if (classLoader != null) {
				// Throws ClassNotFoundException when neither the parent nor the extension jar has
				// the class; in that case nothing is cached.
				clazz = classLoader.loadClass(className);
				data.put(className, clazz);
			} else {
				TibcoBWUtils.getLogger().error("anameformatter, classloader is null");
			}
		}

		return clazz;
	}

	public static boolean correlationSOAPReadEnabled() {
		return kIsCorrelationSOAPReadEnabled;
	}

	public static boolean correlationJMSReadEnabled() {
		return kIsCorrelationJMSReadEnabled;
	}

	public static boolean correlationHTTPReadEnabled() {
		return kIsCorrelationHTTPReadEnabled;
	}

	public static boolean correlationSOAPInsertionEnabled() {
		return kIsCorrelationSOAPInsertionEnabled;
	}

	public static boolean correlationHTTPInsertionEnabled() {
		return kIsCorrelationHTTPInsertionEnabled;
	}

	public static boolean correlationJMSInsertionEnabled() {
		return kIsCorrelationJMSInsertionEnabled;
	}

	public static boolean isMBBSEnabled() {
		return kIsMBBSEnabled;
	}

	public static boolean isHawkMonitorEnabled() {
		try {
			// Read anew on each call, unlike the switches cached at load time. A missing property
			// or a missing agent both give false.
			return getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.dorratra.soaextension.tibcobw.hawkmonitor.enabled", false);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean getHawkPropertyValue(String property) {
		try {
			// A missing property defaults to true, but an unavailable agent gives false.
			return getAgent().IAgent_getIndexedProperties().getBooleanProperty(property, true);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * this method is required to avoid agent instrumentatino from Jobcourier
	 * thread
	 * 
	 * @return true if thread is jobcourier
	 */

	public static boolean isTibcoEngineThread() {
		try {
			// Threads whose name contains "JobCourier" are reported as engine threads, which
			// callers skip instrumenting.
			String name = Thread.currentThread().getName();
			if (name.contains("JobCourier")) {
				return true;
			} else
				return false;

		} catch (Exception e) {
			// Any failure while reading the thread name is treated as an engine thread, so
			// instrumentation is skipped.
			return true; // by default we are not instrumenting
		}
	}

	public static long getJobMonitorfreq() {

		try {
			IAgent agent = TibcoBWUtils.getAgent();
			// Only a missing agent falls back to the default frequency; any other exception from
			// the property read reaches the caller.
			return agent.IAgent_getIndexedProperties().getLongProperty(
					"com.dorratra.soaextension.tibcobw.jobmointor.frequency", KConstants.KjobMontrfreq_default);
		} catch (AgentNotAvailableException e) {
			return KConstants.KjobMontrfreq_default;
		}
	}

	public static boolean isJobMonitoringEnabled() {
		try {
			// A missing property and a missing agent both give true.
			return getAgent().IAgent_getIndexedProperties().getBooleanProperty(
					"com.dorratra.soaextension.tibcobw.jobmonitor.enabled", true);
		} catch (Exception e) {
			return true;
		}
	}

	public static boolean isSerializationEnabled() {

		return kIsSerializationEnabled;
	}

	public static boolean isSocketBackend(InvocationData data) {
		Object invocationObject = data.getInvocationObject();

		// Any stream counts here, not only socket streams, together with NIO socket and datagram
		// channels. The checks look at the invocation object only.
		if ((invocationObject instanceof InputStream) || (invocationObject instanceof OutputStream)
				|| (invocationObject instanceof java.nio.channels.SocketChannel)
				|| (invocationObject instanceof java.nio.channels.DatagramChannel)) {
			return true;
		}
		return false;
	}

	public static boolean isSocketBackendTracingRequired(InvocationData data, IAgent agent) {
		Object invocationObject = data.getInvocationObject();
		// For streams, a stream that StreamMap reports as required returns its client-connection
		// flag. Otherwise the checks fall through and end in false, because a stream is not a
		// channel.
		if (((invocationObject instanceof InputStream) || (invocationObject instanceof OutputStream))
				&& StreamMap.isRequired(invocationObject, agent)) {
			return StreamMap.isClientConnection(invocationObject);
		}

		if (invocationObject instanceof java.nio.channels.SocketChannel) {
			java.nio.channels.SocketChannel channel = (java.nio.channels.SocketChannel) invocationObject;
			// A socket channel is traced only when the map requires it and reports it as a client
			// connection.
			if (SocketChannelMap.isRequired(channel, agent)) {
				return SocketChannelMap.isClientConnection(channel);
			}
		}

		if (data.getInvocationObject() instanceof java.nio.channels.DatagramChannel) {
			java.nio.channels.DatagramChannel channel = (java.nio.channels.DatagramChannel) data.getInvocationObject();
			// This first datagram check uses the socket's connected remote address. For an
			// unconnected channel the standard socket returns null here.
			java.net.InetSocketAddress remoteAddress = (java.net.InetSocketAddress) channel.socket()
					.getRemoteSocketAddress();
			if (DatagramChannelMap.isRequired(channel, remoteAddress, agent)) {
				return DatagramChannelMap.isClientConnection(channel, remoteAddress);
			}
		}

		// Second datagram check, taking the target address from the invocation parameter at index
		// 1. Here the client-connection test comes before the required test.
		if (data.getInvocationObject() instanceof java.nio.channels.DatagramChannel
				&& data.hasInvocationParametersAvailable()
				&& data.getInvocationParameterAsObject(1) instanceof java.net.InetSocketAddress) {
			java.nio.channels.DatagramChannel channel = (java.nio.channels.DatagramChannel) data.getInvocationObject();
			java.net.InetSocketAddress remoteAddress = (java.net.InetSocketAddress) data.getInvocationParameterAsObject(1);
			if (DatagramChannelMap.isClientConnection(channel, remoteAddress)) {
				return DatagramChannelMap.isClientRequired(channel, remoteAddress, agent);
			}
		}

		// Reached for other object types, and for stream, socket channel or datagram cases that
		// none of the checks above matched.
		return false;
	}
}
