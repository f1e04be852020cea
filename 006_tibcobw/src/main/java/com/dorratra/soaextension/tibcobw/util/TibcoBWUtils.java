/*
 * Provides static helpers for an agent extension: configuration flags read from the agent,
 * reflection shortcuts, string formatting for resource names, logging, stack-trace capture, and a
 * per-loader cache of class loaders built over an extension jar. Eight boolean flags are read
 * once, when the class initializes, through getAgent(); the logger is created last in that same
 * block. Loading a class starts in getClassFromInvocationObjectLoader, which calls setClassLoader,
 * which calls createClassLoader, which uses getAbsoluteAgentPath, getExtensionDirectory and
 * getDirFinder. Every logging call goes through ProtectedLogger, which looks up the agent's
 * feedback channel on each call and silently drops output when no agent is available.
 */
package com.dorratra.soaextension.tibcobw.util;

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
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class TibcoBWUtils {
	// a utility class cannot by instantiated
	private TibcoBWUtils() {
	}
	
	/**
	 * Module attached to every message sent through the logger overloads that take no module
	 * argument; it is also the module used for the warn, info and debug level checks.
	 */
	private static final Module kModule = new Module("TibcoBW"); //$NON-NLS-1$
	/**
	 * Maps a parent class loader to the URLClassLoader created over the extension jar with that
	 * parent. Both setClassLoader methods lock on this map while reading or filling it.
	 */
	protected static Map<ClassLoader, ClassLoader> tibcoClassLoaders = new HashMap<ClassLoader, ClassLoader>();
	/**
	 * Jar file name that both setClassLoader methods pass to createClassLoader; it is resolved
	 * inside the agent's extension directory.
	 */
	public static final String CUSTOMCLASSLOADERJAR = "tibcobw-agent.jar";
    /**
     * System property key read by StackTracePrintStream to get the platform line separator.
     */
    private static final String KLINESEPARATORPROPERTYNAME = "line.separator"; //$NON-NLS-1$

    /**
     * The flags below are set only in the static block, or later through the matching setters. A
     * flag read there is not re-read when agent properties change, unlike isHawkMonitorEnabled and
     * isJobMonitoringEnabled, which query the agent on every call.
     */
    private static boolean kIsMBBSEnabled;
    private static boolean kIsSerializationEnabled;
    private static boolean kIsCorrelationSOAPReadEnabled;
    private static boolean kIsCorrelationSOAPInsertionEnabled;
    private static boolean kIsCorrelationHTTPReadEnabled;
    private static boolean kIsCorrelationHTTPInsertionEnabled;
    private static boolean kIsCorrelationJMSReadEnabled; 
    private static boolean kIsCorrelationJMSInsertionEnabled;
    
	
	static {

		// Each flag gets its own try block, so a failure while reading one property does not
		// affect the others. A missing property and an unavailable agent both leave the flag true.
		try {
		kIsMBBSEnabled = TibcoBWUtils.getAgent().IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.soaextension.tibcobw.mbbs.enabled", true);
		} catch(Exception e) {
			kIsMBBSEnabled = true;
		}
		try {
		kIsCorrelationSOAPReadEnabled = TibcoBWUtils.getAgent().IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.introscope.agent.soapheaderread.enabled", true);
		} catch(Exception e) {
			kIsCorrelationSOAPReadEnabled = true;
		}
		
		try {
			kIsCorrelationHTTPReadEnabled = TibcoBWUtils.getAgent().IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.introscope.agent.httpheaderread.enabled", true);
		} catch (Exception e) {
			kIsCorrelationHTTPReadEnabled = true;
		}
		
		try {
			kIsCorrelationJMSReadEnabled = TibcoBWUtils.getAgent().IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.introscope.agent.jmsheaderread.enabled", true);
		} catch (Exception e) {
			kIsCorrelationJMSReadEnabled = true;
		}
		
		
		
		try {
		kIsCorrelationSOAPInsertionEnabled = TibcoBWUtils.getAgent().IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.introscope.agent.soapheaderinsertion.enabled", true);
		} catch(Exception e) {
			kIsCorrelationSOAPInsertionEnabled = true;
		}
		
		
		try {
			kIsCorrelationHTTPInsertionEnabled = TibcoBWUtils.getAgent().IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.introscope.agent.httpheaderinsertion.enabled", true);
		} catch (Exception e) {
			kIsCorrelationHTTPInsertionEnabled = true;
		}
		
		try {
			kIsCorrelationJMSInsertionEnabled = TibcoBWUtils.getAgent().IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.introscope.agent.jmsheaderinsertion.enabled", true);
		} catch (Exception e) {
			kIsCorrelationJMSInsertionEnabled = true;
		}

		
		try {
			kIsSerializationEnabled = TibcoBWUtils.getAgent().IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.soaextension.tibcobw.correlationserialization.enabled", true);
		} catch (Exception e) {
			kIsSerializationEnabled = true;
		}
		
		// The logger is assigned here, and the declaration of sLogger further down has no
		// initializer. Static initializers run in textual order, so adding "= null" to that
		// declaration would run after this block and overwrite the logger.
		sLogger = new ProtectedLogger();
	}

	public static boolean iskIsCorrelationSOAPReadEnabled() {
		return kIsCorrelationSOAPReadEnabled;
	}

	/**
	 * Changes the same field that correlationSOAPReadEnabled() returns, so the new value is seen
	 * by both getter styles. The other setters below behave the same way for their own flags.
	 */
	public static void setkIsCorrelationSOAPReadEnabled(
			boolean kIsCorrelationSOAPReadEnabled) {
		TibcoBWUtils.kIsCorrelationSOAPReadEnabled = kIsCorrelationSOAPReadEnabled;
	}

	public static boolean iskIsCorrelationSOAPInsertionEnabled() {
		return kIsCorrelationSOAPInsertionEnabled;
	}

	public static void setkIsCorrelationSOAPInsertionEnabled(
			boolean kIsCorrelationSOAPInsertionEnabled) {
		TibcoBWUtils.kIsCorrelationSOAPInsertionEnabled = kIsCorrelationSOAPInsertionEnabled;
	}

	public static boolean iskIsCorrelationHTTPReadEnabled() {
		return kIsCorrelationHTTPReadEnabled;
	}

	public static void setkIsCorrelationHTTPReadEnabled(
			boolean kIsCorrelationHTTPReadEnabled) {
		TibcoBWUtils.kIsCorrelationHTTPReadEnabled = kIsCorrelationHTTPReadEnabled;
	}

	public static boolean iskIsCorrelationHTTPInsertionEnabled() {
		return kIsCorrelationHTTPInsertionEnabled;
	}

	public static void setkIsCorrelationHTTPInsertionEnabled(
			boolean kIsCorrelationHTTPInsertionEnabled) {
		TibcoBWUtils.kIsCorrelationHTTPInsertionEnabled = kIsCorrelationHTTPInsertionEnabled;
	}

	public static boolean iskIsCorrelationJMSReadEnabled() {
		return kIsCorrelationJMSReadEnabled;
	}

	public static void setkIsCorrelationJMSReadEnabled(
			boolean kIsCorrelationJMSReadEnabled) {
		TibcoBWUtils.kIsCorrelationJMSReadEnabled = kIsCorrelationJMSReadEnabled;
	}

	public static boolean iskIsCorrelationJMSInsertionEnabled() {
		return kIsCorrelationJMSInsertionEnabled;
	}

	public static void setkIsCorrelationJMSInsertionEnabled(
			boolean kIsCorrelationJMSInsertionEnabled) {
		TibcoBWUtils.kIsCorrelationJMSInsertionEnabled = kIsCorrelationJMSInsertionEnabled;
	}

	/**
	 * Returns the single shared Module instance created at class load.
	 */
	public static Module getModule() {
		return kModule;
	}
	
	/**
	 * Class.getMethod finds only public methods, but it includes inherited ones. A missing method
	 * throws NoSuchMethodException to the caller, and exceptions thrown by the target method
	 * arrive wrapped in InvocationTargetException.
	 */
	public static Object invokeMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args) throws NoSuchMethodException,IllegalAccessException, InvocationTargetException {
		Method method = null;
		Class clazz = object.getClass();	
		method = clazz.getMethod(methodName, parameterTypes);
		method.setAccessible(true);
		return method.invoke(object,args);
	}

	/**
	 * Walks up from the object's runtime class and calls the first method found. If no class up to
	 * the root has a match, it returns null without invoking anything, which the caller cannot
	 * tell apart from a method that returned null.
	 */
	public static Object invokeParentMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args) throws IllegalAccessException, InvocationTargetException {
		Method method = null;
		Class clazz = object.getClass();
		while(clazz != null) {
			try {
				method = clazz.getMethod(methodName, parameterTypes);
				method.setAccessible(true);
			}catch(NoSuchMethodException mnf ) {
				// A miss moves on to the superclass; the loop ends once getSuperclass returns null
				// above Object.
				clazz = clazz.getSuperclass();
				continue;
			}
			break;
		}
		if(method != null) {
			return method.invoke(object,args);
		}
		return null;
	}
	
	/**
	 * Shortcut for a public method that takes no arguments, using empty parameter-type and
	 * argument arrays.
	 */
	public static Object invokeMethodOnObject(Object object, String methodName) throws NoSuchMethodException,IllegalAccessException, InvocationTargetException {
		return invokeMethodOnObject(object, methodName, new Class[0], new Object[0]);
	}

	public static Object invokeMethodOnClass(Class clazz,  String methodName) throws NoSuchMethodException,IllegalAccessException, InvocationTargetException {
		return invokeMethodOnClass(clazz, methodName, new Class[0], new Object[0]);
	}

	/**
	 * Passes null as the receiver, so the named method must be static; calling an instance method
	 * this way makes Method.invoke throw.
	 */
	public static Object invokeMethodOnClass(Class clazz, String methodName, Class[] parameterTypes, Object[] args) throws NoSuchMethodException,IllegalAccessException, InvocationTargetException {
		Method method = null;
		method = clazz.getMethod(methodName, parameterTypes);
		method.setAccessible(true);
		return method.invoke(null,args);
	}



	/**
	 * Asks TibcoReflectionCache twice, first with the flag true and then with false, and stops at
	 * the first non-null Field. It returns null when neither lookup finds one, and the field is
	 * made accessible before it is read.
	 */
	public static Object getField(Object object, String fieldName) throws IllegalAccessException {
		Field field = null;
		Class clazz = object.getClass();
		field = TibcoReflectionCache.getFieldReflection(fieldName,clazz,true);
		if(field == null) {
			field = TibcoReflectionCache.getFieldReflection(fieldName,clazz,false);
		}
		if(field != null) {
			field.setAccessible(true);
		}
		if(field != null) {
			return field.get(object);
		}
		return null;
	}
	
	/**
	 * Uses getDeclaredField, so private fields are found as well. The search goes from the runtime
	 * class upward, so when a field name is declared in more than one class, the most-derived
	 * declaration wins; null means no class in the chain declares it.
	 */
	public static Object getParentField(Object object, String fieldName) throws IllegalAccessException {
		Field field = null;
		Class clazz = object.getClass();
		while(clazz != null) {
			try {
				field = clazz.getDeclaredField(fieldName);
				field.setAccessible(true);
			}catch(NoSuchFieldException mnf ) {
				clazz = clazz.getSuperclass();
				continue;
			}
			break;
		}
		if(field != null) {
			return field.get(object);
		}
		return null;
	}
	
	/**
	 * Replaces only the first underscore with a colon. For example, "jms_queue_a" becomes
	 * "jms:queue_a"; null and strings without an underscore come back unchanged.
	 */
	public static String resource2URI(String resource) {
		if(resource != null) {
			int index = resource.indexOf('_');
			if(index != -1) {
				StringBuilder buf = new StringBuilder(resource);
				buf.setCharAt(index,':');
				resource = buf.toString();
			}
		}
		return resource;
	}
	
	
	/**
	 * Inverse of resource2URI for the first colon only. For example, "jms:queue:a" becomes
	 * "jms_queue:a"; null passes through.
	 */
	public static String uri2Resource(String uri) {
		if(uri != null) {
			int index = uri.indexOf(':');
			if(index != -1) {
				StringBuilder buf = new StringBuilder(uri);
				buf.setCharAt(index,'_');
				uri = buf.toString();
			}
		}
		return uri;
	}
	
	/**
	 * Replaces each character listed in KConstants.KILLEGALRESOURCECHARS with an underscore.
	 */
	public static String formatToBeResourceSafe(String value) {
		return StringUtils.replaceIllegalChars(value, KConstants.KILLEGALRESOURCECHARS, '_');
	}
	
	/**
	 * Formats a URL to be resource safe by replacing runs of URL delimiter
	 *		characters with an underscore (_).
	 */
	public static String formatURLToBeResourceSafe(String url) {

		// Stays null for a null input and for inputs whose tokens add fewer than two characters to
		// the buffer.
		String newURL = null;
		StringBuilder newURLBuffer = new StringBuilder();
		
		if(url != null) {
			//URL delimiter chars to be replaced.
			StringTokenizer strTok = new StringTokenizer(url, ":@=&$-+!*'(),");
			// StringTokenizer never returns delimiters, and by default it never returns empty
			// tokens. A run such as "::" therefore becomes a single underscore between its
			// neighbours.
			int tokens = strTok.countTokens();
			for (int x=0; x<tokens; x++){
			String token = strTok.nextToken();
			if (!token.equals("")){
				newURLBuffer.append(token).append("_");
					}
			}

			// An input made only of delimiters, or an empty string, leaves the buffer empty, and
			// the method returns null. A single one-character token gives "a_", which is long
			// enough, and the result is "a".
			if(newURLBuffer.length() < 2) {
				newURL = null;
				return newURL;
			}
			String tempURL = newURLBuffer.toString();
			// Trimming runs before the trailing underscore is removed. Leading spaces in the first
			// token are dropped, and the buffer always ends in an underscore, so cutting the last
			// character removes exactly that underscore.
			newURL = tempURL.trim().substring(0, tempURL.trim().length()-1);
			return newURL;
		}

		return newURL;
	}
	
	
	/**
	 * Looks up the localized text for the key through the agent, which must not be null. With
	 * verbose logging on, the text is logged at verbose level with the throwable; otherwise it is
	 * logged as an error without the throwable.
	 */
	public static void handleError(IAgent agent, String localizedKey, Throwable t) {
		// create an error message
		if (getLogger().isVerboseEnabled()) {
			getLogger().verbose(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey), t);			
		} else {
			getLogger().error(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));
		}
	}

	/**
	 * Every agent lookup in this class goes through this method; callers must handle
	 * AgentNotAvailableException when no agent is running.
	 */
	public static IAgent getAgent() throws AgentNotAvailableException {
		return AgentShim.getAgent();
	}
	
	public static IModuleFeedbackChannel getAgentLogger() throws AgentNotAvailableException {
		return TibcoBWUtils.getAgent().IAgent_getModuleFeedback();
	}
	
	public static IndexedProperties getAgentConfiguration() throws AgentNotAvailableException{
		return TibcoBWUtils.getAgent().IAgent_getIndexedProperties();
	}
	
	
	/**
	 * Shared logger returned by getLogger(); it is assigned in the static block.
	 */
	private static ProtectedLogger sLogger;
	
	public static IModuleFeedbackChannel getLogger() {
		return sLogger;
	}
	
	/**
	 * Implements the feedback-channel interface by forwarding each call to the agent's channel,
	 * which is looked up fresh on each call. When the agent is unavailable, level checks return
	 * false, getters return null and messages are dropped, so callers never see
	 * AgentNotAvailableException.
	 */
	private static class ProtectedLogger implements IModuleFeedbackChannel {
	
		/**
		 * Synchronized on the logger instance, so concurrent callers take turns on the lookup. It
		 * returns null instead of throwing when the agent is not available.
		 */
		private synchronized IModuleFeedbackChannel getFeedbackChannel() {
			IModuleFeedbackChannel channel = null;
			try {
				channel = TibcoBWUtils.getAgentLogger();
			} catch (AgentNotAvailableException e) {
				// No channel to log to: the caller drops its message.
			}
			return channel;
		}
	
		/**
		 * The no-argument checks test this extension's own Module against the current channel.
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
	
		public void warn(String string) {
			// The warn and info overloads log only after a level check against this extension's
			// module, while error, verbose, trace and log forward without any check.
			if (isWarningEnabled(TibcoBWUtils.getModule())){
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(TibcoBWUtils.getModule(), string);
				}
			}
		}
	
		public void warn(String string, Throwable throwable) {
			if (isWarningEnabled(TibcoBWUtils.getModule())){
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(TibcoBWUtils.getModule(), string, throwable);
				}
			}
		}
	
		public void info(String string) {
			if (isInfoEnabled(TibcoBWUtils.getModule())){
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.info(TibcoBWUtils.getModule(), string);
				}
			}
		}
	
		public void info(String string, Throwable throwable) {
			if (isInfoEnabled(TibcoBWUtils.getModule())){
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
			// The debug overloads check through the no-argument isDebugEnabled, so the level of
			// this extension's module decides even in the overloads that take a module argument.
			if (isDebugEnabled()){
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.debug(TibcoBWUtils.getModule(), string);
				}
			}
		}
	
		public void debug(String string, Throwable throwable) {
			if (isDebugEnabled()){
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
		 * Uses the throwable's message as the log text, which can be null, and passes the
		 * throwable along for its stack trace.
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
			if (isDebugEnabled()){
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
			// The level check uses this extension's module, while the message is sent under the
			// module passed by the caller.
			if (isWarningEnabled(TibcoBWUtils.getModule())){
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(module, string);
				}
			}
		}
	
		public void warn(Module module, String string, Throwable throwable) {
			if (isWarningEnabled(TibcoBWUtils.getModule())){
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.warn(module, string, throwable);
				}
			}
		}
	
		public void info(Module module, String string) {
			if (isInfoEnabled(TibcoBWUtils.getModule())){
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.info(module, string);
				}
			}
		}
	
		public void info(Module module, String string, Throwable throwable) {
			if (isInfoEnabled(TibcoBWUtils.getModule())){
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
			if (isDebugEnabled()){
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.debug(module, string);
				}
			}
		}
	
		public void debug(Module module, String string, Throwable throwable) {
			if (isDebugEnabled()){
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
	
		/**
		 * Forwards to the channel's logImmediate without a level check.
		 */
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
		 * Returns null both when no channel is available and when the channel itself reports null.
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
	 * This class is an internal class for allowing the stacktrace to be stored in an internal buffer and grown as needed.
	 *
	 */
	private static class StackTracePrintStream extends PrintStream {
		
		/**
		 * The separator is copied into a char array once per stream, so each println appends it
		 * with a single array copy.
		 */
		private final char[] fLineSeparator = System.getProperty(KLINESEPARATORPROPERTYNAME).toCharArray();
		/**
		 * Number of chars written so far, and the index where the next write starts; getString
		 * reads up to here and reset sets it back to zero.
		 */
		private int fCursor = 0;
		/**
		 * Growing backing array; its length always equals fCharCount.
		 */
		private char[] fChars;
		/**
		 * Capacity of fChars, not the number of chars written; growBuffer doubles it.
		 */
		private int fCharCount;
		
		/**
		 * The wrapped stream only satisfies PrintStream's constructor, because the overridden
		 * print and println overloads write into fChars. initialSize must be positive, because
		 * doubling a capacity of zero never makes room.
		 */
		public StackTracePrintStream(OutputStream dummy, int initialSize) {
			super(dummy);
			fChars = new char[initialSize];
			fCharCount = initialSize;
		}
		
		public synchronized void print(char[] data) {
			// Doubles until the data fits. For example, with a capacity of 1024, a cursor at 1000
			// and 100 new chars, 1100 is over 1024, so the capacity grows once to 2048.
			while(fCursor + data.length > fCharCount) {
				growBuffer();
			}
			System.arraycopy(data, 0, fChars, fCursor, data.length);
			fCursor += data.length;
		}
		
		public synchronized void print(String s) {
			// Matches PrintStream's behaviour of printing the text "null" for a null string.
			if (s == null) {
				s = "null"; //$NON-NLS-1$
			}
			int length = s.length();
			while(fCursor + length > fCharCount) {
				growBuffer();
			}
			s.getChars(0, length, fChars, fCursor);
			fCursor += length;
		}
		
		public synchronized void print(Object obj) {
			print(String.valueOf(obj));
		}
		
		public synchronized void println(char[] data) {
			print(data);
			printSeparator();
		}
		
		public synchronized void println(String s) {
			print(s);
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
		
		/**
		 * The captured text lives only in fChars, so there is nothing to flush to the wrapped
		 * stream.
		 */
		public void flush() {
			// Do nothing
		}
		
		private void growBuffer() {
			// Copies the whole old array; only the first fCursor chars hold text.
			int newSize = fCharCount * 2;
			char[] newBuffer = new char[newSize];
			System.arraycopy(fChars, 0, newBuffer, 0, fCharCount);
			fCharCount = newSize;
			fChars = newBuffer;
		}
		
		/**
		 * Builds a new String from the written part only, leaving the buffer intact; reset lets
		 * the same stream be reused.
		 */
		public String getString() { return new String(fChars, 0, fCursor); }
		public void reset() { fCursor = 0; }
	}
	
	/**
	 * This method is a simple utiilty to dump a stack trace to a string (rather than the err print stream).
	 * @param bomb The booming exception to dump out the stack trace to.
	 * @return The exception stack trace as a string.
	 */	
	public static String dumpStackTrace(Throwable bomb) {
		// printStackTrace writes its lines through the overridden println methods, so the trace
		// ends up in the char buffer. The 1024-char start grows as needed.
		StackTracePrintStream stack = new StackTracePrintStream(new ByteArrayOutputStream(), 1024);
		bomb.printStackTrace(stack);
		return stack.getString();
	}
	

	
	
	/**
	 * Joins the directory and file name, then resolves them to a canonical path with
	 * safeGetCanonicalPath and wraps the result as a file resource. Nothing here checks that the
	 * file exists.
	 */
	public static IResource getDirFinder( String directoryName, String fileName ) 
	{ 
			ExtendedFile wilyDirectory = new ExtendedFile( directoryName );
			String fullPath = new ExtendedFile( wilyDirectory,fileName ) 
			.safeGetCanonicalPath(); 
		return new FileBasedResource( fullPath );
	} 
	
	/**
	 * Returns the absolute directory that holds the agent's configuration file. The result is ""
	 * when the configuration is not file based, and the relative "wily" when no agent is
	 * available.
	 */
	public static String getAbsoluteAgentPath() {
		String path = "";
		try {
		    // get the configuration resource

		    IResource profileResource = TibcoBWUtils.getAgent().IAgent_getConfigurationResource();

		    // only needed for the file based resource

		    if (profileResource.IResource_isFileResource()) {

			// get the parent of it and create a new temp file

			File profileDirectory = (new File(profileResource.IResource_getLocation())).getParentFile();

			// With path still "", this File denotes the configuration directory itself, so its
			// absolute path is that directory.
			File pathFile = new File(profileDirectory, path);

			// return this as absolute path reference

			path = pathFile.getAbsolutePath();

		    }

		} catch (AgentNotAvailableException e) {

		    // in this case we are in the fall back scenario, just return a relative path

		    path = "wily";

		}
		
		return path;
	}
	
	/**
	 * Reads the trimmed extensions-directory property from the agent. When the agent is missing,
	 * it logs the stack trace as an error and returns "".
	 */
	public static String getExtensionDirectory() {
		IndexedProperties props;
		String extFolder = "";
		try{
			props = TibcoBWUtils.getAgentConfiguration();
			extFolder = props.getTrimmedProperty("introscope.agent.extensions.directory");
			}catch(AgentNotAvailableException bomb){
				TibcoBWUtils.getLogger().error("getExtensionDirectory " + TibcoBWUtils.dumpStackTrace(bomb));
				
			}
		return extFolder;

	}
	

	/**
	 * Builds the jar location as agent path, separator, extension directory, separator, then
	 * resolves the file under it. For example, "/opt/a" and "ext" give
	 * "/opt/a/ext/tibcobw-agent.jar" after canonicalization. The loader has that single URL and
	 * delegates to the given parent.
	 */
	public static URLClassLoader createClassLoader(ClassLoader parent, String customClassLoaderJarFile) throws MalformedURLException {
	URLClassLoader urlClassLoader = null;

		// When the agent is unavailable, the two helpers yield "wily" and "", so the jar is looked
		// up under a path relative to the working directory.
		IResource resource = getDirFinder(  TibcoBWUtils.getAbsoluteAgentPath() + File.separator + TibcoBWUtils.getExtensionDirectory() + File.separator, customClassLoaderJarFile );
		
		
		URL[] urlResources =  { resource.IResource_getURL()  };
		
		// The new loader is not stored here; the setClassLoader callers decide whether to cache
		// it.
		urlClassLoader = new URLClassLoader( urlResources, parent );	
		
		return urlClassLoader;
	}

	/**
	 * Returns the extension loader cached for the object's own class loader, creating and caching
	 * one if needed. If creation fails, it returns the object's class loader unchanged.
	 */
	public static ClassLoader setClassLoader(Object o)
	{
		ClassLoader parent = o.getClass().getClassLoader();
		ClassLoader tibcoClassLoader = null;
		synchronized (tibcoClassLoaders) {
			// When exactly one loader is cached, it is returned whatever the object's loader is,
			// so the map lookup below runs only when zero or several loaders are cached.
			if(tibcoClassLoaders.size()==1){
				Collection c = tibcoClassLoaders.values();
				Object[] co = c.toArray();
				tibcoClassLoader = (ClassLoader) co[0];
				return tibcoClassLoader;
			}
			// The key is the loader that defined the object's class, which is the same loader used
			// as the parent when a new entry is created.
			tibcoClassLoader = tibcoClassLoaders.get(parent);

			String nameparent = "";
			String name = "";	

			if (tibcoClassLoader != null) {
				if(tibcoClassLoader.getParent() != null){
					nameparent = tibcoClassLoader.getParent().getClass().getName();
					TibcoBWUtils.getLogger().debug("adding nameparent: " + nameparent);
				}
				
				name = tibcoClassLoaders.getClass().getName(); 
				TibcoBWUtils.getLogger().debug("adding classloaders: " + name);


			} 
			else {
				// Any exception from createClassLoader, including MalformedURLException, is caught
				// here. Nothing is cached, so the next call tries again.
				try {
					tibcoClassLoader = createClassLoader(parent, CUSTOMCLASSLOADERJAR);
					name = parent.getClass().getName(); 
					TibcoBWUtils.getLogger().debug("adding classloaders: " + name);
					tibcoClassLoaders.put(parent, tibcoClassLoader);
				} catch (Exception e) {
					if(TibcoBWUtils.getLogger().isDebugEnabled()){
						TibcoBWUtils.getLogger().debug(e.getMessage());
					}
					// Falling back to the object's own loader means callers still get a usable
					// loader, just without the extension jar.
					return o.getClass().getClassLoader();
				}
			}	
		// do debug logging of count
		TibcoBWUtils.getLogger().debug(tibcoClassLoaders.size() + " classloaders in hash");
		return tibcoClassLoader;
	}
	}

	/**
	 * Same caching as the Object overload, but keyed directly by the given loader and without the
	 * single-entry shortcut. A creation failure returns the argument itself.
	 */
	public static ClassLoader setClassLoader(ClassLoader cl)
	{
		synchronized (tibcoClassLoaders) {


			// A duplicate call with the same loader reuses the cached entry, so at most one
			// extension loader exists per parent.
			ClassLoader tibcoClassLoader = tibcoClassLoaders.get(cl);
			if (tibcoClassLoader == null) {
				try {
					tibcoClassLoader = createClassLoader(cl, CUSTOMCLASSLOADERJAR);
					tibcoClassLoaders.put(cl, tibcoClassLoader);
				} catch (Exception e) {					
					if(TibcoBWUtils.getLogger().isDebugEnabled()){
						TibcoBWUtils.getLogger().debug(e.getMessage());
					}
					// Returning the argument lets a caller keep loading classes, only without the
					// jar's classes.
					return cl;

				}
			}	

		// do debug logging of count
		TibcoBWUtils.getLogger().debug(tibcoClassLoaders.size() + " classloaders in hash");

		return tibcoClassLoader;
	}
	}

	
	/**
	 * Caches the loaded Class in the invocation data under its class name, so repeat lookups in
	 * the same invocation skip class loading. A ClassNotFoundException from loadClass propagates,
	 * and nothing is cached in that case.
	 */
	public static Class getClassFromInvocationObjectLoader(String className, InvocationData data) throws ClassNotFoundException
	{
		// The class name serves both as the key in the invocation data and as the class to load,
		// so an entry stored under that name by other code must be a Class.
		Class clazz = (Class)  data.get(className);
		if(clazz == null){
			//for our own classes, start from the parent of their loader
			String classNameString = data.getInvocationObject().getClass().getName();
			ClassLoader cl =data.getInvocationObject().getClass().getClassLoader();
			// For a class whose name contains "com.dorratra", the parent of its loader is used.
			// The new loader is then built over the application's loader, not over the extension's
			// own.
			if(classNameString.indexOf("com.dorratra") >= 0 )  
			{
				cl = cl.getParent();
			}
			TibcoBWUtils.getLogger().debug("ANameFormatter.getClassFromInvocationObjectLoader(): " + data.getInvocationObject().getClass().getName());
			ClassLoader classLoader = TibcoBWUtils.setClassLoader(cl);
			if(classLoader != null){
				// Loading goes through the URLClassLoader, which asks its parent first, so classes
				// visible to the parent are returned from there before the jar is searched.
				clazz = classLoader.loadClass(className);
				data.put(className, clazz);
			}
			else
				TibcoBWUtils.getLogger().error("anameformatter, classloader is null");
		}
		return clazz;
	}
	
	/**
	 * Returns the flag that was set at class initialization, or later by
	 * setkIsCorrelationSOAPReadEnabled. The other correlation methods below read their flags the
	 * same way.
	 */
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
	
	/**
	 * Queries the agent on every call and defaults to false, both when the property is absent and
	 * when the agent is unavailable.
	 */
	public static boolean isHawkMonitorEnabled() {
		try {
		return TibcoBWUtils.getAgent().IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.soaextension.tibcobw.hawkmonitor.enabled", false);
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * A property that is missing defaults to true, but an unavailable agent or a failed read gives
	 * false.
	 */
	public static boolean getHawkPropertyValue(String property){
		try {
		return TibcoBWUtils.getAgent().IAgent_getIndexedProperties().getBooleanProperty(property, true);
		} catch(Exception e) {
			return false;
		}
		
	}
	
	/**
	 * Decides by thread name alone: only names containing "JobCourier" count. The catch branch
	 * returns true.
	 */
	public static boolean isTibcoEngineThread(){
		try{
			String threadname = Thread.currentThread().getName();
			return (threadname.contains("JobCourier"));
		}
		catch(Exception e){
			// Treating a failure as an engine thread keeps callers on the engine-thread path.
			return true;
		}
	}
	
	
	/**
	 * Returns KConstants.KJOBMONTRFREQ_DEFAULT both when the property is absent and when the agent
	 * is unavailable. The property key is spelled exactly as written here and must match the agent
	 * configuration.
	 */
	public static long getJobMonitorfreq(){
		IAgent agent;
		try {
			agent = TibcoBWUtils.getAgent();
			return agent.IAgent_getIndexedProperties().getLongProperty("com.dorratra.soaextension.tibcobw.jobmointor.frequency",KConstants.KJOBMONTRFREQ_DEFAULT);
		} catch (AgentNotAvailableException e) {
			return KConstants.KJOBMONTRFREQ_DEFAULT;
		}
	}
	
	/**
	 * Queries the agent on each call; the result is true unless the property is explicitly false.
	 */
	public static boolean isJobMonitoringEnabled() {
		try {
			return TibcoBWUtils.getAgent().IAgent_getIndexedProperties().getBooleanProperty("com.dorratra.soaextension.tibcobw.jobmonitor.enabled",true);
		} catch (Exception e) {
			return true;
		}
	}
	
	public static boolean isSerializationEnabled() {
		return kIsSerializationEnabled;
	}

	
	
	/**
		 * Checks to see if the backend is a socket.
	 * @return True if it is, false otherwise.
	 */
	public static boolean isSocketBackend(InvocationData data) {
		// Only the runtime type of the invocation object is checked; no stream or channel map is
		// consulted here.
		Object invocationObject = data.getInvocationObject();
		if((invocationObject instanceof InputStream) || (invocationObject instanceof OutputStream) || (invocationObject instanceof SocketChannel) || (invocationObject instanceof DatagramChannel)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true only for client-side connections that the matching stream or channel map says
	 * need tracing. Any other object, or a connection that is not required, falls through to the
	 * datagram check below and, for non-datagrams, ends at false.
	 */
	public static boolean isSocketBackendTracingRequired(InvocationData data, IAgent agent) {
	
		Object invocationObject = data.getInvocationObject();
		// Input and output streams share one map, StreamMap, which decides both whether tracing is
		// required and whether the stream is a client connection.
		if((invocationObject instanceof InputStream) || (invocationObject instanceof OutputStream)) {
			if(StreamMap.isRequired(invocationObject,agent)) {
				return StreamMap.isClientConnection(invocationObject);
			}
		} else if(invocationObject instanceof SocketChannel) {
			SocketChannel channel = (SocketChannel)invocationObject;
			if(SocketChannelMap.isRequired(channel,agent)) {
				return SocketChannelMap.isClientConnection(channel);
			}
		} else if(data.getInvocationObject() instanceof DatagramChannel) {
		
			// For a connected datagram channel, the socket's remote address is the peer.
			DatagramChannel channel = (DatagramChannel)(data.getInvocationObject());
			// The cast assumes an InetSocketAddress; when the channel is not connected, this
			// address is null.
			InetSocketAddress remoteAddress = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
			if(DatagramChannelMap.isRequired(channel,remoteAddress,agent)) {
				return DatagramChannelMap.isClientConnection(channel,remoteAddress);
			}
		}
		// unconnected datagram: use the target address passed to the call
		if((data.getInvocationObject() instanceof DatagramChannel) && data.hasInvocationParametersAvailable()) {
		
			DatagramChannel channel = (DatagramChannel)(data.getInvocationObject());
			// Parameter index 1 is taken as the target address of the call; other types leave the
			// method returning false.
			if(data.getInvocationParameterAsObject(1) instanceof InetSocketAddress) {
				InetSocketAddress remoteAddress = (InetSocketAddress)data.getInvocationParameterAsObject(1);
				// This path checks client direction before the required check, the reverse of the
				// connected-channel branch, and it uses isClientRequired instead of isRequired.
				if(DatagramChannelMap.isClientConnection(channel,remoteAddress)) {
					return DatagramChannelMap.isClientRequired(channel,remoteAddress,agent);
				}
			}
		}
		// Reached for non-socket objects, for connections that are not required or not
		// client-side, and for datagram calls without an InetSocketAddress parameter.
		return false;
	}
}
