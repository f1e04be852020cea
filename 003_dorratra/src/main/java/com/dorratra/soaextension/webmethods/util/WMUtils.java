package com.dorratra.soaextension.webmethods.util;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.util.ReflectionLookupException;
import com.dorratra.introscope.agent.util.ReflectionLookupStore;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.triggers.nameformatter.TriggerNameFormatter;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

public class WMUtils {
	
	private static final Module kWMmodule = new Module("WMAgentExtension");
	public static Boolean fWmClassLoaderLoaded = Boolean.FALSE;
	
	
    /**
     * Switches to control Debug logging.
     */
    public static boolean fDebugLogging = false;
    
    /**
     * Switches to control Info logging.
     */
    public static boolean fInfoLogging = false;

    /**
     * Switches to control Warn logging.
     */
    public static boolean fWarnLogging = false;

    public static final String kCustomClassloaderJarName = "SOAExtensionForWebMethods_Agent.jar";
    private static final String kLineSeparatorPropertyName = "line.separator";
    private static final String kCorrelationSOAPReadEnabled = "com.dorratra.introscope.agent.soapheaderread.enabled";
    private static final String kCorrelationSOAPIntertionEnabled = "com.dorratra.introscope.agent.soapheaderinsertion.enabled";
    private static final String kCorrelationHTTPReadEnabled = "com.dorratra.introscope.agent.httpheaderread.enabled";
    private static final String kCorrelationHTTPInsertionEnabled = "com.dorratra.introscope.agent.httpheaderinsertion.enabled";
    private static final String kStepDispatcherAgent_contextFieldName = "ctx";
    private static final String kStepIdFieldName = "sid";
    
	private WMUtils() {
		super();
	}
	
	public static final Module getModule() {
		return kWMmodule;
	}
	
	 /**
	  * Forwards every call to the agent's feedback channel, fetched again on each call. Calls made
	  * before the agent exists do nothing, and the channel is picked up once the agent appears.
	  * With no agent, logging calls are no-ops and queries return false or null. warn, info and
	  * debug are also gated by WMUtils' static flags, which change only in refreshLogLevels.
	  * error, verbose, trace, log and logImmediate are not gated by those flags.
	  */
	 private static class ProtectedLogger implements IModuleFeedbackChannel
	    {
	        /**
	         * Synchronized on the single logger instance, so concurrent callers take turns
	         * fetching the channel.
	         */
	        private synchronized IModuleFeedbackChannel getFeedbackChannel()
	        {
	            IModuleFeedbackChannel channel = null;
	            try {
	                // AgentNotAvailableException is swallowed so that logging never throws when
	                // the agent is missing.
	                channel = getAgentLogger();
	            } catch (AgentNotAvailableException ignore) {
	                // do nothing.
	            }
	            return channel;
	        }
	        
	        public boolean isVerboseEnabled()
	        {
	            boolean verbose = false;
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if(channel != null) {
	                verbose = channel.isVerboseEnabled(getModule());
	            }
	            return verbose;
	        }
	        
	        public boolean isDebugEnabled()
	        {
	            boolean debug = false;
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if(channel != null) {
	            	debug = channel.isDebugEnabled(getModule());
	            }
	            return debug;
	        }
	        
	        public boolean isTraceEnabled() {
	            boolean trace = false;
	            IModuleFeedbackChannel channel = getFeedbackChannel();
	            if (channel != null) {
	                trace = channel.isTraceEnabled(getModule());
	            }
	            return trace;
	        }

			public boolean isErrorEnabled(Module module)
			{
				boolean error = false;
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					error = channel.isErrorEnabled(module);
				}
				return error;
			}

			public boolean isWarningEnabled(Module module)
			{
				boolean warn = false;
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					warn = channel.isWarningEnabled(module);
				}
				return warn;
			}

			public boolean isInfoEnabled(Module module)
			{
				boolean info = false;
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					info = channel.isInfoEnabled(module);
				}
				return info;
			}

			public boolean isVerboseEnabled(final Module module) {
				boolean verbose = false;
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					verbose = channel.isVerboseEnabled(module);
				}
				return verbose;
			}

			public boolean isDebugEnabled(final Module module) {
				boolean debug = false;
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					debug = channel.isDebugEnabled(module);
				}
				return debug;
			}

			public boolean isTraceEnabled(final Module module) {
				boolean trace = false;
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					trace = channel.isTraceEnabled(module);
				}
				return trace;
			}

			public boolean isLogEnabled(SeverityLevel severityLevel, Module module) 
			{
				boolean log = false;
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					log = channel.isLogEnabled(severityLevel, module);
				}
				return log;
			}

			public void error(String string)
			{
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.error(getModule(), string);
				}
			}

			public void error(String string, Throwable throwable)
			{
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.error(getModule(), string, throwable);
				}
			}

			public void warn(String string)
			{
				// fWarnLogging starts false, so warnings are dropped until refreshLogLevels has
				// run while the agent is available.
				if (WMUtils.fWarnLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.warn(getModule(), string);
					}
				}
			}

			public void warn(String string, Throwable throwable)
			{
				if (WMUtils.fWarnLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.warn(getModule(), string, throwable);
					}
				}
			}

			public void info(String string)
			{
				// fInfoLogging starts false, so info messages are dropped until refreshLogLevels
				// has run.
				if (WMUtils.fInfoLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
						if (channel != null) {
							channel.info(getModule(), string);
						}
					}
			}
			public void info(String string, Throwable throwable) {
				if (WMUtils.fInfoLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
						if (channel != null) {
							channel.info(getModule(), string, throwable);
						}
					}
			}

			public void verbose(String string) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.verbose(getModule(), string);
						}

			}

			public void verbose(String string, Throwable throwable) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.verbose(getModule(), string, throwable);
					}
			}

			public void debug(String string)
			{
				// fDebugLogging starts false, so debug messages are dropped until refreshLogLevels
				// has run.
				if (WMUtils.fDebugLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.debug(getModule(), string);
					}
				}
			}

			public void debug(String string, Throwable throwable)
			{
				if (WMUtils.fDebugLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.debug(getModule(), string, throwable);
					}
				}
			}

			public void log(SeverityLevel severityLevel, String string) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.log(severityLevel, getModule(), string);
				}
			}

			public void log(SeverityLevel severityLevel, String string, Throwable throwable) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.log(severityLevel, getModule(), string, throwable);
				}
			}

			public void error(Throwable throwable)
			{
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					// The throwable's message is used as the log text. It is passed through as is
					// even when the throwable has no message.
					channel.error(getModule(), throwable.getMessage(), throwable);
				}
			}

			public void verbose(Throwable throwable) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.verbose(getModule(), throwable.getMessage(), throwable);
				}
			}

			public void debug(Throwable throwable) {
					if (WMUtils.fDebugLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.debug(getModule(), throwable.getMessage(), throwable);
					}
				}
			}
			
			public void error(Module module, String string)
			{
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.error(module, string);
				}
			}

			public void error(Module module, String string, Throwable throwable)
			{
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.error(module, string, throwable);
				}
			}

			public void warn(Module module, String string)
			{
				if (WMUtils.fWarnLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.warn(module, string);
					}
				}
			}

			public void warn(Module module, String string, Throwable throwable)
			{
				if (WMUtils.fWarnLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.warn(module, string, throwable);
					}
				}
			}

			public void info(Module module, String string)
			{
				if (WMUtils.fInfoLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.info(module, string);
					}
				}
			}

			public void info(Module module, String string, Throwable throwable)
			{
				if (WMUtils.fInfoLogging) {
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

			public void debug(Module module, String string)
			{
				if (WMUtils.fDebugLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.debug(module, string);
					}
				}
			}

			public void debug(Module module, String string, Throwable throwable)
			{
				if (WMUtils.fDebugLogging) {
					IModuleFeedbackChannel channel = getFeedbackChannel();
					if (channel != null) {
						channel.debug(module, string, throwable);
					}
				}
			}

			public void trace(String string) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.trace(getModule(), string);
				}
			}

			public void trace(String string, Throwable throwable) {
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.trace(getModule(), string, throwable);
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

			public void log(SeverityLevel severityLevel, Module module, String string)
			{
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.log(severityLevel, module, string);
				}
			}

			public void log(SeverityLevel severityLevel, Module module, String string, Throwable throwable)
			{
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.log(severityLevel, module, string, throwable);
				}
			}

			public void logImmediate(SeverityLevel severityLevel, Module module, String string)
			{
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.logImmediate(severityLevel, module, string);
				}
			}

			public void logImmediate(SeverityLevel severityLevel, Module module, String string, Throwable throwable)
			{
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.logImmediate(severityLevel, module, string, throwable);
				}
			}

			public void setLevel(SeverityLevel level, Module module)
			{
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					channel.setLevel(level, module);
				}
			}

			public SeverityLevel getLevel(Module module)
			{
				SeverityLevel level = null;
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					level = channel.getLevel(module);
				}
				return level;
			}

			public SeverityLevel getEffectiveLevel(Module module)
			{
				SeverityLevel level = null;
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					level = channel.getEffectiveLevel(module);
				}
				return level;
			}

			public String getApplicationName()
			{
				String appName = null;
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					appName = channel.getApplicationName();
				}
				return appName;
			}

			public String getModuleName()
			{
				String name = null;
				IModuleFeedbackChannel channel = getFeedbackChannel();
				if (channel != null) {
					name = channel.getModuleName();
				}
				return name;
			}

			private ProtectedLogger() {
			}
	    }
	 
    /**
     * The only instance. getLogger hands it out as the shared channel for this extension.
     */
    private static ProtectedLogger sLogger = new ProtectedLogger();

    
    public static IModuleFeedbackChannel getLogger()
    {
        return sLogger;
    }
    
    
    /**
     * This method will take the object to invoke, the method to invoke on the object and any parameters to pass into
     * the method.
     *  
     * @param object  The object that is to call the method
     * @param methodName   The method that is to be called
     * @param parameterTypes   The classes of the parameters to be passed to method
     * @param args   Object array of paramaters
     * 
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * 
     * @return
     */   
    public static Object invokeMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
		IllegalAccessException, InvocationTargetException {

	    Class clazz = object.getClass();
	    // getMethod finds only public methods of the runtime class, inherited ones included. args
	    // must match parameterTypes in count and type, with primitive arguments passed boxed.
	    Method method = clazz.getMethod(methodName, parameterTypes);
	    Object parameters[] = args;
		
	    return method.invoke(object, parameters);
    }
    
    /**
     * This method will take the object to invoke and the method to invoke on the object.  
     * 
     * @param object  The object that is to call the method
     * @param methodName   The method that is to be called
     * 
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * 
     * @return
     */
    public static Object invokeMethodOnObject(Object object, String methodName) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
		IllegalAccessException, InvocationTargetException {
		
		// Empty arrays select the no-argument overload.
		return invokeMethodOnObject(object, methodName, new Class[] {}, new Object[] {});  
	}
    
    /**
     * This method will take the object to invoke, the declared method to invoke on the object and any parameters to
     * pass into the method.
     *  
     * @param object  The object that is to call the method
     * @param methodName   The method that is to be called
     * @param parameterTypes   The classes of the parameters to be passed to method
     * @param args   Object array of paramaters
     * 
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * 
     * @return
     */   
    public static Object invokeDeclaredMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
		IllegalAccessException, InvocationTargetException {

	    Class clazz = object.getClass();
	    // getDeclaredMethod searches only the runtime class, not its superclasses. The method is
	    // not made accessible, so one this class cannot reach raises IllegalAccessException.
	    Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
	    Object parameters[] = args;
		
	    return method.invoke(object, parameters);
    }
    
    /**
     * This method will take the object to invoke and the declared method to invoke on the object.  
     * 
     * @param object  The object that is to call the method
     * @param methodName   The method that is to be called
     * 
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * 
     * @return
     */
    public static Object invokeDeclaredMethodOnObject(Object object, String methodName)  throws NoSuchMethodException, SecurityException, IllegalArgumentException,
	IllegalAccessException, InvocationTargetException {
	
	    return invokeDeclaredMethodOnObject(object, methodName, new Class[] {}, new Object[] {});  
    }
    
    /**
     * This is used to invoke a static method.
     * 
     * @param clazz  The actual class that should be searched
     * @param methodName   The static method to be called
     * 
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * 
     * @return
     */
    public static Object invokeMethodOnClass(Class clazz, String methodName) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
		IllegalAccessException, InvocationTargetException{
	    
	    return invokeMethodOnClass(clazz, methodName, new Class[] {}, new Object[] {} );
    }
    
    /**
     * This is used to invoke a static method.
     * 
     * @param clazz  The actual class that should be searched
     * @param methodName   The static method to be called
     * @param parameterTypes   The classes of the parameters to be passed to method
     * @param args   Object array of paramaters
     * 
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     * 
     * @return
     */
    public static Object invokeMethodOnClass(Class clazz, String methodName, Class[] parameterTypes, Object[] args) throws NoSuchMethodException,
		IllegalAccessException, InvocationTargetException {
		Method method = clazz.getMethod(methodName, parameterTypes);
		// The null receiver requires a static method. An instance method raises
		// NullPointerException.
		return method.invoke(null, args);			
	}

    /** The static method found by its parameters' type names, as ReflectionLookupStore finds it. */
    public static Object invokeMethodOnClass(Class clazz, String methodName, String[] parameterTypeNames, Object[] args)
		throws ReflectionLookupException, AgentNotAvailableException, IllegalAccessException, InvocationTargetException {
	return ReflectionLookupStore.lookupMethodOnClass(clazz, methodName, parameterTypeNames, true, getAgentLogger()).invoke(null, args);
    }

    public static Object invokeMethodOnClass(Class clazz, String methodName, Class[] parameterTypes, Object[] args,
		boolean declared, IModuleFeedbackChannel feedback) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
	return invokeMethodOnClass(clazz, methodName, parameterTypes, args);
    }
    
    /**
     * This is used to find and return the  the "getProperty(String s)" method for a given class.
     * 
     * @param clazz  The actual class that should be searched
     * 
     * @throws NoSuchMethodException
     * @throws SecurityException
     * 
     * @return   Returns the Method that takes in a single String
     * @see com.dorratra.soaextension.webmethods.KConstants#kSingleStringClassArray
     */
    public static Method findGetPropertyWithStringArgMethod(Class clazz) throws NoSuchMethodException, SecurityException {
    
	/*getProperty "The getProperty()." method
	 * has several versions.  In this case we are looking for an exact version of the method 
	 */
	return clazz.getMethod("getProperty", KConstants.kSingleStringClassArray);
    }
    
    /**
     * This is used to find and return the "_getProperty(String s)" method for a given class.
     * 
     * @param clazz  The actual class that should be searched
     * 
     * @throws NoSuchMethodException
     * @throws SecurityException
     * 
     * @return   Returns the Method that takes in a single String
     * @see com.dorratra.soaextension.webmethods.KConstants#kSingleStringClassArray
     */
    public static Method find_GetPropertyWithStringArgMethod(Class clazz) throws NoSuchMethodException, SecurityException {
    
	/*_getProperty "The _getProperty()." method
	 * has several versions.  In this case we are looking for an exact version of the method 
	 */
		return clazz.getMethod("_getProperty", KConstants.kSingleStringClassArray);
    }
    
    /**
     * This is used to find and return the String representation of an object
     * 
     * 
     * @throws NoSuchMethodException
     * @throws SecurityException
     * 
     * @return   The String representation of the object
     */
    public static String toString(Object object) throws NoSuchMethodException, SecurityException, IllegalArgumentException,
				IllegalAccessException, InvocationTargetException {
	// A null object raises NullPointerException rather than returning "null".
	return (String)invokeMethodOnObject(object, "toString");
    }
    
     /**
     * This is used to return a Method based on the object and the name and args for the method.
     * @param object  The actual object to search
     * @param methodName   The name of the method
     * @param parameterTypes   The classes of the parameters to be passed to method
     * 
     * @throws NoSuchMethodException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * 
     * @return   The method.
     * @see java.lang.reflect.Method
     */
    public static Method getMethodForObject(Object object, String methodName, Class[] parameterTypes) throws NoSuchMethodException, SecurityException, IllegalArgumentException {
    
		Class clazz = object.getClass();
		
		return clazz.getMethod(methodName, parameterTypes);
    }
    
    /**
     * This is used to read the value of a declared field of the given object.
     * 
     * @param object  The object whose field is read
     * @param fieldName  The name of the declared field
     * 
     * @throws NoSuchFieldException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException 
     *
     * @return   Returns the value of the field
     * @see java.lang.reflect.Field
     */
    public static Object getField(Object object, String fieldName) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
	    
	    Class clazz = object.getClass();
	    // Only fields declared on the runtime class are found, and accessibility is not changed.
	    Field field = clazz.getDeclaredField(fieldName);
	    
	    return field.get(object);
    }
    
	/**
	 * Convenience method to convert from resource to URI.  All resources are stored as URIs with an '_' instead of a
	 * ':'. 
	 * @param resource
	 * @return
	 */
	public static String resource2URI(String resource)
	{
		if (resource != null) {
			int index = resource.indexOf('_');
			if (index != -1) {
				StringBuffer buf = new StringBuffer(resource);
				buf.setCharAt(index, ':');
				resource = buf.toString();
			}
		}
		return resource;
	}
    
	/**
	 * Convenience method to convert from URI to resource.
	 * @param URI
	 * @return
	 */
	public static String URI2Resource(String URI)
	{
		if (URI != null) {
			// Only the first ':' becomes '_'. The two conversions round-trip only when no '_'
			// comes before the first ':'. For example, "a_b:c" becomes "a_b_c", which converts
			// back to "a:b_c".
			int index = URI.indexOf(':');
			if (index != -1) {
				StringBuffer buf = new StringBuffer(URI);
				buf.setCharAt(index, '_');
				URI = buf.toString();
			}
		}
		return URI;
	}
    
	
	/**
	 * Convenience method to convert the fully qualified name of the Web service into a node in SOAA.
	 */
	public static String convertToServiceNode(String fullyQualifiedName)
	{
		// Every ':' is replaced, so "ns:svc:op" becomes "ns|svc|op".
		return StringUtils.replace(fullyQualifiedName, ":", "|");
	}
    
	/**
	 * Introscope does not like some characters being included in the metric name.
	 * @param value
	 * @return
	 */
	public static String formatToBeResourceSafe(String value)
	{
		// Each character listed in KConstants.kIllegalResourceChars becomes '_', so the length is
		// unchanged.
		return StringUtils.replaceIllegalChars(value, KConstants.kIllegalResourceChars, '_');
		
	}
   
	public static String formatURLToBeResourceSafe(String URL){
		
		String newURL = null;
		StringBuffer newURLBuffer = new StringBuffer();
		
		//Initialized to null, and will be initialized to a value only if
		//formatting is to be applied.
		String substituteString = null;
			
		// A null URL returns null.
		if(URL != null){
			
			try {
				// If the agent is unavailable, substituteString stays null and the URL is returned
				// unchanged, the same as when the property is undefined.
				substituteString = getAgent().IAgent_getIndexedProperties().getProperty("com.dorratra.introscope.agent.soa.metricNameFormatting");
			} catch (AgentNotAvailableException e) {
				//Do nothing with the exception.
				//just go ahead and parse set URL without changing the URL. 
			}
			
			//Check if property is not defined, in which case return the URL as is.
			if(substituteString == null)
				return URL;
			
			//tokenize the overall string using the characters from the property
			StringTokenizer strTok = new StringTokenizer(URL, substituteString);
			// Every character of the property acts as a delimiter. With property "/" and URL
			// "a/b//c", the tokens are a, b and c, because adjacent delimiters produce no empty
			// token. The buffer becomes "a_b_c_" and the result is "a_b_c".
			int tokens = (int)strTok.countTokens();
				
			for(int x=0; x < tokens; x++){
				
				String token = strTok.nextToken();
					
				if(token.equals(""))
					continue;
				else
					newURLBuffer.append(token).append("_");
			}
			
			// needs at least one character followed by "_"
			if(newURLBuffer.length()<2)
				newURL = null;
			else{
				// A URL made only of delimiter characters leaves the buffer empty, and null is
				// returned. The shortest result kept is a one-character token: the buffer "x_"
				// yields "x".
				String tempURL = newURLBuffer.toString().trim();
				// The substring removes the '_' appended after the last token.
				newURL = tempURL.substring(0, tempURL.length()-1);
			}
		
		}//end if	
		
		return newURL;
	}
	
	public static String formatSOAPFaultURLToBeResourceSafe(String URL){
		
		String newURL = null;
		StringBuffer newURLBuffer = new StringBuffer();
		
		//Initialized to null, and will be initialized to a value only if
		//formatting is to be applied.
		String substituteString = null;
			
		// A null URL returns null.
		if(URL != null){
			
			try {
				// If the agent is unavailable or the property is undefined, only the fixed set
				// ":@=&$-+!*'()," is used as delimiters. Otherwise the property's characters are
				// added to that set.
				substituteString = getAgent().IAgent_getIndexedProperties().getProperty("com.dorratra.introscope.agent.soa.metricNameFormatting");
			} catch (AgentNotAvailableException e) {
				//Do nothing with the exception.
				//just go ahead and parse set URL without changing the URL. 
			}
			
			//Append the fixed delimiters to the property, or use them alone if it is not defined.
			if(substituteString != null)
				substituteString = substituteString + ":@=&$-+!*'(),";
			else
				substituteString = ":@=&$-+!*'(),";
			
			//tokenize the overall string using the delimiters
			StringTokenizer strTok = new StringTokenizer(URL, substituteString);
			// Example with no property: "urn:svc@host" gives the tokens urn, svc and host, and the
			// result "urn_svc_host".
			int tokens = (int)strTok.countTokens();
				
			for(int x=0; x < tokens; x++){
				
				String token = strTok.nextToken();
					
				if(token.equals(""))
					continue;
				else
					newURLBuffer.append(token).append("_");
			}
			
			// needs at least one character followed by "_"
			if(newURLBuffer.length()<2)
				newURL = null;
			else{
				String tempURL = newURLBuffer.toString().trim();
				newURL = tempURL.substring(0, tempURL.length()-1);
			}
		}
		
		return newURL;
	}
	
	
	/**
	 * Convenience method for handling an exception from anywhere in the application and still get the nice
	 * behavior of logging the exception.  Typically these exceptions are logged with Levels of low to high
	 * basically only used for exceptions.
	 * @param agent
	 * @param localizedKey
	 * @param t
	 */
	public static void handleError(IAgent agent, String localizedKey, Throwable t) {
		// The throwable is attached only when verbose is enabled. Otherwise only the localized
		// message is written, at warn level.
		if(agent.IAgent_getModuleFeedback().isVerboseEnabled()) {
			agent.IAgent_getModuleFeedback().warn(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey), t);			
		}
		else {
			agent.IAgent_getModuleFeedback().warn(
				agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));			
		}
	}
	
	/**
	 * Convenience method for handling an exception from anywhere with no throwable in the application and still get the nice
	 * behavior of logging the exception.  Typically these exceptions are logged with Levels of low to high
	 * basically only used for exceptions.
	 * @param agent
	 * @param localizedKey
	 */
	public static void handleError(IAgent agent, String localizedKey) {
		// Logs the localized message at warn level with no throwable.
		agent.IAgent_getModuleFeedback().warn(
			agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));			
	}
	
	/**
	 * Convenience method for handling an exception from anywhere in the application and still get the nice
	 * behavior of logging the exception.  Typically these exceptions are logged with Levels of low to high
	 * basically only used for exceptions.
	 * @param localizedKey
	 * @param t
	 */
	public static void handleError(String localizedKey, Throwable t) {
		try {
			IAgent agent = WMUtils.getAgent();
			if(agent.IAgent_getModuleFeedback().isVerboseEnabled()) {
				agent.IAgent_getModuleFeedback().warn(agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey), t);			
			}
			else {
				agent.IAgent_getModuleFeedback().warn(
					agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(localizedKey));			
			}
		} catch (AgentNotAvailableException ae) {
			// This debug line is dropped unless fDebugLogging is already true.
			WMUtils.getLogger().debug("Exception in handling error:" + ae.getMessage());
		}
	}
	
	/**
	 * Gets the Agent that will be used to delegate all calls to.
	 * @return IAgent  Agent being used for this application.
	 * @throws AgentNotAvailableException
	 */
	public static IAgent getAgent() throws AgentNotAvailableException
	{
		return AgentShim.getAgent();
	}
	
	/**
	 * Gets the Wily Logger from the Agent.
	 * @return IModuleFeedbackChannel  The module feedback channel that logger writes and records to.
	 * @throws AgentNotAvailableException
	 */
	public static IModuleFeedbackChannel getAgentLogger() throws AgentNotAvailableException
	{
		return getAgent().IAgent_getModuleFeedback();
	} 
	
	/**
	 * Gets the Wily Localizer from the Agent
	 * @return IStringLocalizer  Localizer to be used for all Strings in the agent.
	 * @throws AgentNotAvailableException
	 */
	public static IStringLocalizer getAgentStringLocalizer() throws AgentNotAvailableException
	{
		return getAgent().IAgent_getStringLocalizer();
	}
	
	/**
	 * The IndexProperties from the Agent.
	 * @return Properties  The complete set of properties that make up the configuration.
	 * @throws AgentNotAvailableException
	 */
	public static IndexedProperties getAgentConfiguration() throws AgentNotAvailableException
	{
		return getAgent().IAgent_getIndexedProperties();
	}
	
	/**
	 * This method is for parsing the context of a metric that will return a string in the format key=value.
	 * 
	 * @param context	The context of the metric extracted from OverrideMetric
	 * @param key	StringBuffer for the key  This is a pass in variable.
	 * @param value StringBuffer  for the value  This is a pass in variable.
	 */
	public static void getKeyAndValue(String context, StringBuffer key, StringBuffer value)
	{
		// Levels are refreshed on every call, so the debug lines below follow the agent's current
		// setting.
		refreshLogLevels();
		getLogger().debug("getKeyAndValue");
		// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". Without '=', both
		// buffers are left as they were passed in. Results are appended rather than assigned, so
		// callers pass empty buffers to get just the key and value. A null context throws
		// NullPointerException.
		int equals = context.indexOf("=");
		if (equals != -1) {
			key.append(context.substring(0, equals));
			value.append(context.substring(equals + 1));
			getLogger().debug("getKeyAndValue key="+key +" value= "+ value);
		}
	}
	

    /**
     * Copies the agent's current levels into the static flags that gate warn, info and debug.
     * Debug uses the no-argument check, which queries getModule() internally. With no agent, all
     * three flags become false.
     */
    public static void refreshLogLevels()
    {
        fDebugLogging = sLogger.isDebugEnabled();
        // Info and warn are checked against this extension's module.
        fInfoLogging = sLogger.isInfoEnabled(getModule());
        fWarnLogging = sLogger.isWarningEnabled(getModule());
    }
    
    /**
     * Determine if we are debug logging or not.
     * 
     * @return boolean - true if the level is enabled.
     */
    public static boolean isDebugLogging() {
        return(fDebugLogging);
    }
    
    /**
     * Determine if we are info logging or not.
     * 
     * @return boolean - true if the level is enabled.
     */
    public static boolean isInfoLogging() {
        return(fInfoLogging);
    }
    
    /**
     * Determine if we are warn logging or not.
     * 
     * @return boolean - true if the level is enabled.
     */
    public static boolean isWarnLogging() {
        return(fWarnLogging);
    }
    
    /**
     * Provides an intermediate decorator for PrintStream.  The argument to the
     * super constructor is a ByteArrayOutputStream to ensure that PrintStream does
     * not throw an exception. The stream is only used to create the getString()
     * method that is so very handy.
     * <P>
     * By default this implementation of PrintStream will use the line separator defined
     * by the system property "line.separator".
     * @see java.io.PrintStream
     * @see java.io.ByteArrayOutputStream
     */
    private static class StackTracePrintStream extends PrintStream {
        /**
         * The separator is read when each stream is built, so println output uses the platform
         * separator, for example "\n" or "\r\n".
         */
        private final char[] fLineSeparator = System.getProperty(kLineSeparatorPropertyName).toCharArray();
        private int fCursor = 0;
        private char[] fChars;
        private int fCharCount;

        /**
         * Builds up the buffer by extending the method declarations.
         * @param dummy non-null OutputStream
         * @param initialSize initial size of the char buffer.
         */
        public StackTracePrintStream(OutputStream dummy, int initialSize) {
            super(dummy);
            // initialSize must be positive. With 0, growBuffer keeps doubling 0 and the while
            // loops in print never end.
            fChars = new char[initialSize];
            fCharCount = initialSize;
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#print(char[])
         */
        synchronized public void print(char[] data ) {
            // Doubles until the data fits. With the cursor at 1000 in a 1024-char buffer, writing
            // 3000 chars grows the buffer to 2048 and then to 4096.
            while (fCursor + data.length > fCharCount) {
                growBuffer();
            }
            System.arraycopy(data, 0, fChars, fCursor, data.length);
            fCursor += data.length;
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#print(java.lang.String)
         */
        synchronized public void print(String s) {
            // Prints "null" for a null string, as PrintStream does.
            if (s == null) {
                s = "null";
            }
            int length = s.length();
            while (fCursor + length > fCharCount) {
                growBuffer();
            }           
            s.getChars(0, length, fChars, fCursor);
            fCursor += length;
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#print(java.lang.Object)
         */
        synchronized public void print(Object obj) {
            print(String.valueOf(obj));
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#println(char[])
         */
        synchronized public void println(char[] data) {
            print(data);
            // print and printSeparator run under the same re-entrant lock, so another thread
            // cannot split a line from its separator.
            printSeparator();
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#println(java.lang.String)
         */
        synchronized public void println(String s) { 
            print(s);
            printSeparator();
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#println(java.lang.Object)
         */
        synchronized public void println(Object obj) {
            print(obj);
            printSeparator();
        }

        /* (non-Javadoc)
         * @see java.io.PrintStream#println()
         */
        synchronized public void println() {
            printSeparator();
        }
        
        private void printSeparator() {
            print(fLineSeparator);
        }

        /**
         * Exponentially grows the buffer
         */
        private void growBuffer() {
            int newSize = fCharCount * 2;
            char[] newBuffer = new char[newSize];
            // Copies all fCharCount chars. fCursor never exceeds fCharCount, so no written data is
            // lost.
            System.arraycopy(fChars, 0, newBuffer, 0, fCharCount);
            fCharCount = newSize;
            fChars = newBuffer;
        }

        /**
         * @return entire string
         */
        public String getString() {
            // Only chars up to the cursor are returned. Unused capacity beyond it is ignored.
            return new String(fChars, 0, fCursor);
        }

        /**
         * Cursor return to zero
         */
        public void reset() {
            // The grown buffer is kept. Later writes overwrite it from the start.
            fCursor = 0;
        }
        
        /**
         * This is an empty method; nothing is ever written to the backing stream.
         */
        public void flush() { }
        
    }
    
    /**
     * Capture and format an exception stack by printing the StackTrace of a Throwable
     * into an in-memory buffer.
     *
     * @param bomb
     * @return a formatted stack trace as a String
     */
    public static String dumpStackTrace(Throwable bomb) {
        // The ByteArrayOutputStream only satisfies the PrintStream constructor, because the
        // overridden print and println methods write into the char buffer. A new stream is built
        // on each call, so callers share no state.
        StackTracePrintStream stack = new StackTracePrintStream(new ByteArrayOutputStream(), 1024);
        bomb.printStackTrace(stack);
        return stack.getString();
    }

	/**
	 * Simple convenience method for getting an extended file resource.
	 * @param directoryName  Location of the file isolated without the file name itself,
	 * the name must be passed in as a separate parameter.
	 * @param fileName  The name of the file.
	 * @return IResource  The resource based on the extended file depending on the location and name args.
	 */
	public static IResource getDirFinder(String directoryName, String fileName) {
		ExtendedFile wilyDirectory = new ExtendedFile(directoryName);
		// The result is the canonical path of fileName inside directoryName.
		String fullPath = (new ExtendedFile(wilyDirectory, fileName)).safeGetCanonicalPath();
				
		return new FileBasedResource(fullPath);
    }
	
	
	/**
	 * Used to help find any custom properties that are to be read from a particular nested directory 
	 * under the agent configuration location.
	 * 
	 * @return String The path that points out the location of any files we read.
	 */
	public static String getAbsoluteAgentPath() {
	
		String path = "";
		try {
			// A configuration resource that is not a file leaves the path as "".
			IResource profileResource = getAgent().IAgent_getConfigurationResource();
			if (profileResource.IResource_isFileResource()) {
				File profileDirectory = (new File(profileResource.IResource_getLocation())).getParentFile();
				// new File(dir, "") resolves to the directory itself, so the result is the
				// absolute path of the directory holding the configuration file.
				File pathFile = new File(profileDirectory, path);
				path = pathFile.getAbsolutePath();
			}
		} catch (AgentNotAvailableException e) {
			// Falls back to the relative path "wily" when no agent exists.
			path = "wily";
		}

		return path;
	}
	
	/**
	 * Returns the agent extensions directory from the agent configuration.  
	 * @return String  Path for the extensions directory 
	 */
	public static String getExtensionDirectory()
	{
		String extFolder = "";
		try {
			IndexedProperties props = getAgentConfiguration();
			extFolder = props.getTrimmedProperty("introscope.agent.extensions.directory");
		} catch (AgentNotAvailableException bomb) {
			// With no agent, the error is logged with its stack trace and "" is returned.
			WMUtils.getLogger().error("getExtensionDirectory " + WMUtils.dumpStackTrace(bomb));
		}
		return extFolder;
	}

	
	/**
	 * Property that is used to turn on SOAP header insertion for correlation
	 * 
	 * @return boolean Default is true
	 */
	public static boolean correlationSOAPInsertionEnabled() {
		// Any exception, not only a missing agent, leaves the default of true.
		boolean enabled = true; 
		try {  
			IAgent agent = getAgent();
			enabled = agent.IAgent_getIndexedProperties()
				.safeGetBooleanProperty(kCorrelationSOAPIntertionEnabled, true,
						agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		} catch( Exception e )
		{
			// Do nothing, use the default.
		}	
		return enabled;
	}
	
	/**
	 * Property that is used to turn on SOAP header reading for correlation
	 * 
	 * @return boolean Default is true
	 */
	public static boolean correlationSOAPReadEnabled() {
		// Any exception leaves the default of true.
		boolean enabled = true; 
		try {  
			IAgent agent = getAgent();
			enabled = agent.IAgent_getIndexedProperties()
				.safeGetBooleanProperty(kCorrelationSOAPReadEnabled, true,
						agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		} catch( Exception e )
		{
			// Do nothing, use the default.
		}	
		return enabled;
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
			IAgent agent = getAgent();
			enabled = agent.IAgent_getIndexedProperties()
				.safeGetBooleanProperty(kCorrelationHTTPInsertionEnabled, true,
						agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		} catch( Exception e )
		{
			// Do nothing, use the default.
		}	
		return enabled;
	}
	
	/**
	 * Property that is used to turn on HTTP header reading for correlation
	 * 
	 * @return boolean Default is true
	 */
	public static boolean correlationHTTPReadEnabled() {
		// Any exception leaves the default of true.
		boolean enabled = true; 
		try {  
			IAgent agent = getAgent();
			enabled = agent.IAgent_getIndexedProperties()
				.safeGetBooleanProperty(kCorrelationHTTPReadEnabled, true,
						agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
		} catch( Exception e )
		{
			// Do nothing, use the default.
		}	
		return enabled;
	}
	
	
	/*
	 * Method to return the WebMethods ValuesEmulator class
	 */
	private static Class fValuesEmulatorCl;
	public static Class getValuesEmulatorClass() throws ClassNotFoundException {
		if(fValuesEmulatorCl == null) {
			// Loads the class without running its static initializers. The context loader of
			// whichever thread calls first decides which class is cached for every later caller.
			// If loading fails, the field stays null and the next call tries again.
			ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			fValuesEmulatorCl = Class.forName(KConstants.kVALUESEMULATOR,
					false,
					threadClassLoader);
		}
		return fValuesEmulatorCl;
	}
	
	
	/*
	 * Method to return the WebMethods IData class
	 */
	private static Class fIdataClazz;
	public static Class getIDataClass() throws ClassNotFoundException {
		if(fIdataClazz == null) {
			// Same caching and class loader rule as getValuesEmulatorClass.
			ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			fIdataClazz = Class.forName(KConstants.kIDATA,
					false,
					threadClassLoader);
		}
		return fIdataClazz;
	}
	
	/*
	 * Method to invoke the WebMethods IData get(IData,String) method
	 */
	private static Method fGetMethod;
	public static Object invokeGet(Class clazz, Class[] parameterTypes,
			Object[] args) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// The cached Method is shared with invokeGetOnValuesEmulator. Once either method has set
		// it, clazz and parameterTypes passed here are ignored.
		if(fGetMethod == null) {
			fGetMethod = clazz.getMethod("get", parameterTypes);
			fGetMethod.setAccessible(true);
			}
		return fGetMethod.invoke(null, args);
	}
	
	/*
	 * Method to invoke the WebMethods IData get(IData,String) method
	 */
	public static Object invokeGetOnValuesEmulator(Object[] args)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		// fGetMethod is shared with invokeGet. Whichever of the two runs first fixes the Method
		// for both. After that, neither consults a class or parameter types again, so both must
		// target the same get(IData, String) method.
		if(fGetMethod == null) {
			Class[] parameterTypes = new Class[2];
			parameterTypes[0] = getIDataClass();
			parameterTypes[1] = String.class;
			fGetMethod = getValuesEmulatorClass().getMethod("get", parameterTypes);
			fGetMethod.setAccessible(true);
		}
		return fGetMethod.invoke(null, args);
	}
	
	/*
	 * Method to invoke the WebMethods IData remove(IData,String) method
	 */
	private static Method fRemoveMethod;
	public static Object invokeRemove(Class clazz, Class[] parameterTypes,
			Object[] args) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// fRemoveMethod is shared with invokeRemoveOnValuesEmulator. The first caller decides the
		// class and signature for both, and later arguments are ignored.
		if(fRemoveMethod == null) {
			fRemoveMethod = clazz.getMethod("remove", parameterTypes);
			fRemoveMethod.setAccessible(true);
		}
		return fRemoveMethod.invoke(null, args);
	}
	
	/*
	 * Method to invoke the WebMethods IData remove(IData,String) method
	 */
	public static Object invokeRemoveOnValuesEmulator(Object[] args)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		// The IData class and String parameter types are used only if invokeRemove has not already
		// set fRemoveMethod.
		if(fRemoveMethod == null) {
			Class[] parameterTypes = new Class[2];
			parameterTypes[0] = getIDataClass();
			parameterTypes[1] = String.class;
			fRemoveMethod = getValuesEmulatorClass().getMethod(
					"remove", parameterTypes);
			fRemoveMethod.setAccessible(true);
		}
		return fRemoveMethod.invoke(null, args);
	}
	
	/*
	 * Method to invoke the WebMethods IData put(IData,String,Object) method
	 */
	private static Method fPutMethod;
	public static Object invokePut(Class clazz, Class[] parameterTypes,
			Object[] args) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// fPutMethod is shared with invokePutOnValuesEmulator. After the first lookup, clazz and
		// parameterTypes are ignored.
		if(fPutMethod == null) {
			fPutMethod = clazz.getMethod("put", parameterTypes);
			fPutMethod.setAccessible(true);
		}
		return fPutMethod.invoke(null, args);
	}
	
	/*
	 * Method to invoke the WebMethods IData put(IData,String,Object) method
	 */
	public static Object invokePutOnValuesEmulator(Class[] parameterTypes,
			Object[] args) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, SecurityException, ClassNotFoundException {
		// parameterTypes matter only on the first call of either put variant. Later calls reuse
		// whatever Method was cached.
		if(fPutMethod == null) {
			fPutMethod = getValuesEmulatorClass().getMethod("put",parameterTypes);
			fPutMethod.setAccessible(true);
		}
		return fPutMethod.invoke(null, args);
	}
	
	/*
	 * Method to invoke the WebMethods IData put(IData,String,Object) method, its signature given by type names
	 */
	public static Object invokePutOnValuesEmulator(String[] parameterTypeNames, Object[] args) throws ClassNotFoundException,
			ReflectionLookupException, AgentNotAvailableException, IllegalAccessException, InvocationTargetException {
		return invokeMethodOnClass(getValuesEmulatorClass(), "put", parameterTypeNames, args);
	}
	
	/*
	 * Method to invoke the WebMethods IData getString(IData,String) method
	 */
	private static Method fGetStringMethod;
	public static String invokeGetString(Class clazz, Class[] parameterTypes,
			Object[] args) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// fGetStringMethod is shared with invokeGetStringOnValuesEmulator, so the first lookup
		// fixes the class for both.
		if(fGetStringMethod == null) {
			fGetStringMethod = clazz.getMethod("getString", parameterTypes);
			fGetStringMethod.setAccessible(true);
		}
		// The cast requires getString to return a String or null.
		return(String) fGetStringMethod.invoke(null, args);
	}
	
	/*
	 * Method to invoke the WebMethods IData getString(IData,String) method
	 */
	public static String invokeGetStringOnValuesEmulator(Object[] args)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		if(fGetStringMethod == null) {
			Class[] parameterTypes = new Class[2];
			parameterTypes[0] = getIDataClass();
			parameterTypes[1] = String.class;
			fGetStringMethod = getValuesEmulatorClass().getMethod(
					"getString", parameterTypes);
			fGetStringMethod.setAccessible(true);
		}
		return(String) fGetStringMethod.invoke(null, args);
	}
	
	/*
	 * Method to Return the WebMethods Namespace class
	 */
	private static Class fNamespaceClazz;
	public static Class getNamespaceClass() throws ClassNotFoundException {
		if(fNamespaceClazz == null) {
			// Same caching and class loader rule as getValuesEmulatorClass.
			ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			fNamespaceClazz = Class.forName(KConstants.kNAMESPACE,
					false,
					threadClassLoader);	
		}	
		return fNamespaceClazz;
	}
	
	/*
	 * Method to return the WebMethods Name class
	 */
	private static Class fNameClazz;
	public static Class getNameClass() throws ClassNotFoundException {
		if(fNameClazz == null) {
			// Same caching and class loader rule as getValuesEmulatorClass.
			ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
			fNameClazz = Class.forName(KConstants.kNAME, false,
							threadClassLoader);
		}		
		return fNameClazz;
	}
	
	/*
	 * Method to return the WebMethods InvokeState class
	 */
	private static Class fgetInvokeStateClazz;
	public static Class getInvokeStateClass() throws ClassNotFoundException {
		// Not cached. The class is loaded through the current thread's context loader on every
		// call, and the static field is overwritten each time.
		ClassLoader threadClassLoader = Thread.currentThread()
		  .getContextClassLoader();
		fgetInvokeStateClazz = Class.forName("com.wm.app.b2b.server.InvokeState",
		          false,
				  threadClassLoader);
		return fgetInvokeStateClazz;
	}
	
	/*
	 * Method to return the wsd name for version 8x
	 */
	public static String getWsdNameForVersion8x() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		String wsdName = "";
		Class invokeStateClazz = WMUtils.getInvokeStateClass();
		Object invokeState = WMUtils.invokeMethodOnClass(invokeStateClazz,
				"getCurrentState");
		Object callStack = WMUtils.invokeMethodOnObject(invokeState, "getCallStack");
		Integer size = (Integer)WMUtils.invokeMethodOnObject(callStack,"size");
		// Uses the entry two below the top of the call stack, so a size of 5 reads index 3. With
		// fewer than two entries, the empty string is returned.
		if( size.intValue() >= 2 )
		{
			Object connectorFlow = WMUtils.invokeMethodOnObject(callStack,"get",new Class[]{int.class}, new Object[]{Integer.valueOf( size.intValue()-2)});
			Object wsdNameObject = WMUtils.invokeMethodOnObject(connectorFlow,"getParentWSD");
			// The cast requires getParentWSD to return a String or null.
			wsdName = (String)wsdNameObject;
		}
		return wsdName;
	}
	
	/*
	 * Method to invoke the WebMethods Name create(String) method
	 */
	private static Method fCreateMethod;
	public static Object invokeCreateOnName(Object[] args)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		// Name.create(String) is resolved once and invoked statically with a null receiver.
		if(fCreateMethod == null) {
			Class[] parameterTypes = new Class[1];
			parameterTypes[0] = String.class;
			fCreateMethod = getNameClass().getMethod("create",
							parameterTypes);
			fCreateMethod.setAccessible(true);
		}
		return fCreateMethod.invoke(null, args);
	}
	
	/*
	 * Method to invoke the WebMethods getWebServiceDescriptor(Name) method
	 */
	private static Method fGetWSDescriptor;
	public static Object invokeGetWSDescOnNamespace(Object[] args)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		// The parameter type is the Name class, resolved through getNameClass.
		if(fGetWSDescriptor == null) {
			Class[] parameterTypes = new Class[1];
			parameterTypes[0] = getNameClass();
			fGetWSDescriptor = getNamespaceClass().getMethod(
					"getWebServiceDescriptor", parameterTypes);
			fGetWSDescriptor.setAccessible(true);
		}
		return fGetWSDescriptor.invoke(null, args);
	}
	
	/*
	 * Method to return the WebMethods getTargetNamespace() method of an object
	 */
	private static Method fGetTargetNSMethod;
	public static Method getTargetNSonWSD(Object wsdObj)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		// Looks the method up again whenever its declaring class differs from the object's runtime
		// class. If getTargetNamespace is inherited, the declaring class is a superclass, so the
		// comparison fails and the lookup repeats on every call.
		if(fGetTargetNSMethod == null || !fGetTargetNSMethod.getDeclaringClass().equals(wsdObj.getClass())) {
			fGetTargetNSMethod = wsdObj.getClass().getMethod(
					"getTargetNamespace");
			fGetTargetNSMethod.setAccessible(true);
		}
		return fGetTargetNSMethod;
	}
	
	/*
	 * Method to return the WebMethods findBinder method of an object
	 */
	private static Method fFindBinderMethod;
	public static Method getFindBinderonWSD(Object wsdObj,
			Class[] clArr) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException,
			ClassNotFoundException {
		// Same re-lookup rule as getTargetNSonWSD. clArr is consulted only when a lookup actually
		// happens, so a different signature passed while the class matches is ignored.
		if(fFindBinderMethod == null || !fFindBinderMethod.getDeclaringClass().equals(wsdObj.getClass())) {
			fFindBinderMethod = wsdObj.getClass().getMethod("findBinder", clArr);
			fFindBinderMethod.setAccessible(true);
		}
	return fFindBinderMethod;
	}
	
	/*
	 * Method to retrieve the modelIdentifier field from the WebMethods StepDispatcherAgent object
	 */
	private static Field fModelIdentifierField;
	public static Field getmodelIdentifierFld(Object sdaObj)
			throws NoSuchFieldException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		// Cached from the first object's class with no class check. Field.get on an object of an
		// unrelated class throws IllegalArgumentException, so all callers must pass the same
		// class.
		if(fModelIdentifierField == null) {
			fModelIdentifierField = sdaObj.getClass().getDeclaredField(
					"modelIdentifier");
			fModelIdentifierField.setAccessible(true);
		}
		return fModelIdentifierField;
	}
	
	/*
	 * Method to return the WebMethods getModelId() method
	 */
	private static Method fGetModelIdMthd;
	public static Method getModelIdMethod(Object modelIdObj)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		// Cached from the first object's class with no class check, like the other field and
		// method caches here.
		if(fGetModelIdMthd == null) {
			fGetModelIdMthd = modelIdObj.getClass().getMethod("getModelId");
			fGetModelIdMthd.setAccessible(true);
		}
		return fGetModelIdMthd;
	}
	
	/*
	 * Method to return the WebMethods getModelVersion() method
	 */
	private static Method fGetModelVersionMthd;
	public static Method getModelVersionMethod(Object modelIdObj)
			throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		// Same first-caller caching rule as getModelIdMethod.
		if(fGetModelVersionMthd == null) {
			fGetModelVersionMthd = modelIdObj.getClass().getMethod(
					"getModelVersion");
			fGetModelVersionMthd.setAccessible(true);
		}
		return fGetModelVersionMthd;
	}
	
	/*
	 * Method to rertieve the sid field from the WebMethods StepDispatcherAgent object
	 */
	private static Field fSidField;
	public static Field getSIDFld(Object sdaObj)
			throws NoSuchFieldException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		// Cached from the first object's class, like the other field caches here.
		if(fSidField == null) {
			fSidField = sdaObj.getClass().getDeclaredField(
					kStepIdFieldName);
			fSidField.setAccessible(true);
		}
		return fSidField;
	}

	/*
	 * Reads the sid from the context of the WebMethods StepDispatcherAgent object
	 */
	private static Field fCtxField;
	/**
	 * Looks up ctx and sid on every call instead of using a cached field.
	 */
	public static String getSID(Object stepDispatcherAgentObject) throws NoSuchFieldException, IllegalAccessException, InvocationTargetException, ClassNotFoundException {
		
		String sid = null;
		
		fCtxField = stepDispatcherAgentObject.getClass().getDeclaredField(
				kStepDispatcherAgent_contextFieldName);
			fCtxField.setAccessible(true);
		
		Object ctxObject = fCtxField.get(stepDispatcherAgentObject);
		
		Field ctxSidField = ctxObject.getClass().getDeclaredField(
				kStepIdFieldName);
		ctxSidField.setAccessible(true);
		
		sid = (String)ctxSidField.get(ctxObject);
		return sid;
		
	}
	
	
	/*
	 * Method to retrieve wsd field from the WebMethods WS Impl object
	 */
	private static Field fWsdField;
	public static Field getWsdField(Object wsImplObject)
			throws NoSuchFieldException, IllegalAccessException {
		// Cached from the first WS Impl object's class and reused for all later objects.
		if(fWsdField == null) {
			fWsdField = wsImplObject.getClass().getDeclaredField(
					"wsd");
			fWsdField.setAccessible(true);
		}
		return fWsdField;
	}	
	/*
	 * Method to retrieve soapaction field from the WebMethods WS Impl object
	 */
	private static Field fSoapActionField;
	public static Field getSoapActionField(Object wsImplObject)
			throws NoSuchFieldException, IllegalAccessException {
		// Cached from the first WS Impl object's class and reused for all later objects.
		if(fSoapActionField == null) {
			fSoapActionField = wsImplObject.getClass().getDeclaredField(
					"soapaction");
			fSoapActionField.setAccessible(true);
		}
		return fSoapActionField;
	}
	
	/*
	 * Method to retrieve responseMsg field from the WebMethods WS Impl object
	 */
	private static Field fSoapMessageField;
	public static Field getSoapMessageField(Object wsImplObject)
			throws SecurityException, NoSuchFieldException {
		// Cached from the first WS Impl object's class and reused for all later objects.
		if(fSoapMessageField == null) {
			fSoapMessageField = wsImplObject.getClass().getDeclaredField(
					"responseMsg");
			fSoapMessageField.setAccessible(true);
		}
		return fSoapMessageField;
	}
	
	
	/**
	 * Reads isSubEnd() from the step definition in the context of the StepDispatcherAgent object.
	 * @param sdaObj
	 * @return
	 * @throws NoSuchMethodException 
	 * @throws InvocationTargetException 
	 * @throws IllegalAccessException 
	 * @throws NoSuchFieldException 
	 */
	public static boolean getIsSubEnd(Object sdaObj) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// The ctx and stepDef fields and isSubEnd are looked up on every call, not cached. They
		// are resolved against the runtime classes of each object.
		Field ctxField = sdaObj.getClass().getDeclaredField("ctx");
        ctxField.setAccessible(true);
        
        Object ctxObject = ctxField.get(sdaObj);
        
        Field stepDefField = ctxObject.getClass().getDeclaredField("stepDef");
        stepDefField.setAccessible(true);
        
        Object stepDefObject = stepDefField.get(ctxObject);
        
        Method isSubEndMethod = stepDefObject.getClass().getMethod("isSubEnd");
        // Unboxing the result means a null return from isSubEnd throws NullPointerException.
        return (Boolean) isSubEndMethod.invoke(stepDefObject);
	}
	
	
	/*
	 * Reads the soapAction request header from the protocol state of the WS Impl object
	 */
	private static Method fGetReqHdrMethod;		
	private static Method fGetFieldValueMethod;
	private static Field fStateField;
	public static String getSoapActionFromProtocolState(Object wsImplObject) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		// The state field, getReqHdr and getFieldValue are each cached from the classes seen on
		// the first call. Later objects must have the same classes.
		if(fStateField == null) {
			fStateField = wsImplObject.getClass().getDeclaredField("state");
			fStateField.setAccessible(true);
		}	        
        Object state = fStateField.get(wsImplObject);
        
        if(fGetReqHdrMethod == null) {
			fGetReqHdrMethod = state.getClass().getMethod("getReqHdr");
			fGetReqHdrMethod.setAccessible(true);
        }       
		Object reqHdr = fGetReqHdrMethod.invoke(state);
			
		if(fGetFieldValueMethod == null) {
			fGetFieldValueMethod = reqHdr.getClass().getMethod("getFieldValue", String.class);
			fGetFieldValueMethod.setAccessible(true);
		}	
        // A null header value is returned as null without trimming.
        String soapAction = (String) fGetFieldValueMethod.invoke(reqHdr, "soapAction");
        if (soapAction != null){
        	// trimSoapAction drops the surrounding quotes only when both are present.
        	// "\"urn:op\"" becomes "urn:op", and a bare "urn:op" or an empty value is returned as is.
        	soapAction = trimSoapAction(soapAction);
        }
        return  soapAction;
	}


	public static String getTriggerName(InvocationData data) {
		return TriggerNameFormatter.getTriggerName(data);
	}

	/**
	 * Removes the surrounding quotes of the soap action, if both are present.
	 * @param soapaction
	 */
	public static String trimSoapAction(String soapaction) {
		// String should be of the form "\"http://service.example/ws/operation\""
		if (soapaction.length() >= 2 && soapaction.charAt(0) == '"'
				&& soapaction.charAt(soapaction.length() - 1) == '"') {
			return soapaction.substring(1, soapaction.length() - 1);
		}
		return soapaction;
	}
	
    /**
	 * Returns the directory of wmExtension.config, resolved against the agent configuration location when relative.
	 * @return
	 */
	public static String getConfigFilePath() {
       String path = "";
       try{
    	   IndexedProperties props = AgentShim.getAgent().IAgent_getIndexedProperties();
           path = props.getProperty("introscope.agent.common.directory");
           // A relative directory is appended with '/' to the parent of the configuration file.
           // For example, configuration "/opt/agent/conf/agent.profile" with "ext" gives
           // "/opt/agent/conf/ext". Absolute values are returned as read.
           if(!ExtendedFile.isAbsolutePath(path))
           {
               IResource resource = AgentShim.getAgent().IAgent_getConfigurationResource();
               if((resource != null) && resource.IResource_isFileResource()){
                  path = new File(resource.IResource_getLocation()).getParent() + "/" + path;            	    	
               }
           }    	   
       }
       catch(AgentNotAvailableException ae) {
          // Do nothing, keep the path found so far.
       }
       // If the agent is unavailable at the first lookup, "" is returned. If it fails at the
       // second lookup, the relative value already read is kept.
       getLogger().debug("The location of wmExtension.config is " + path);
       return path;
	}

}
