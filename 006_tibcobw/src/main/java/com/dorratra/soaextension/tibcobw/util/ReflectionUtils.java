package com.dorratra.soaextension.tibcobw.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {
    /**
     * Private constructor to prevent instantiation.
     */
    private ReflectionUtils() {
    }
    
    /**
     * Holds the last field looked up. It is replaced when an object of a different class than its
     * declaring class is passed.
     */
    private static volatile Field fRequestExecutorJakartaTransportContext = null;
    
    
    /**
     * Checks, whether an object possesses a public method with a given name
     * that takes no parameters.
     * 
     * @param object
     * @param methodName
     * @return true, if the object contains the method. false otherwise.
     */
    public static boolean hasMethod(Object object, String methodName) {
     	try {
     		// getMethod finds public methods, inherited ones included. Any exception, including a
     		// null object, gives false.
     		Object result = object.getClass().getMethod(methodName);
			return (result != null) ? true : false;
		} catch (Exception e) {
			return false;
		}
    }
    
    /**
     * Invoke a method on an object by method name.
     * 
     * @param target the object on which to invoke the method
     * @param method the name of the method to invoke 
     * @param moduleFeedback the module feedback channel to use for error reporting
     */
    public static Object invoke(Object target, String method, IModuleFeedbackChannel moduleFeedback) {
        try {
            if (target==null) {
                return null;
            }
            // Only public no-argument methods are found. Errors are logged and yield null, which
            // also results from a void or null-returning method.
            Method m = target.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Exception e) {
            moduleFeedback.error("Error on method invocation: "+method);
            moduleFeedback.error(e);
        }
        return null;
    }
    
    /**
     * Creates a stack-trace of the where this method was invoked.
     * 
     * @return a string containing the stacktrace.
     */
    public static String createStacktrace() {
        Throwable t = new Throwable();
        t.fillInStackTrace();
        StackTraceElement[] trace = t.getStackTrace();
        StringBuilder buf = new StringBuilder();
        // Starting at 1 skips this method's own frame. Each frame becomes one line ending in a
        // newline.
        for (int i=1; i<trace.length; i++) {
            StackTraceElement e = trace[i];
            buf.append(e).append("\n");
        }
        return buf.toString();
    }
	/**
	 * Get the F_RequestExecutor_JakartaTransport_Context Constant
	 * @param obj
	 * @param moduleFeedback
	 * @return
	 */
	public static Field getFRequestExecutorJakartaTransportContext(
			Object obj,IModuleFeedbackChannel moduleFeedback) {

		
		// Look the field up if it is not cached yet or was declared by another class than obj's
		Field field = fRequestExecutorJakartaTransportContext;
		if (field == null
				|| !field
						.getDeclaringClass().equals(obj.getClass())) {

			// The lookup uses fields declared by this exact class, so a field declared in a
			// superclass is not found. A null result is cached and the lookup repeats on the next
			// call.
			Class clazz = obj.getClass();
			moduleFeedback.debug(" getF_RequestExecutor_JakartaTransportContext constant is "+
					 KConstants.F_REQUESTEXECUTOR_JAKARTATRANSPORT_CONTEXT);
			field = ReflectionUtils.getFieldReflection(
					KConstants.F_REQUESTEXECUTOR_JAKARTATRANSPORT_CONTEXT, clazz,
					true, moduleFeedback);
			fRequestExecutorJakartaTransportContext = field;

		}

		// May be null when none of the configured names exists.
		return field;
	}

	
	/**
	 * The method will deparse the field names from the map entries for finding
	 * the field attribute
	 * 
	 * @param mapValues
	 *            String delimited with ',' contains field names to be searched
	 * @param clazz
	 *            Class in which the field is searched
	 * @param isGetDeclaredField
	 *            True: declared fields are searched, False: public fields
	 * @param moduleFeedback
	 *            :Module feedback to log error
	 * @return Field:Matching entry with the field names
	 */
	public static Field getFieldReflection(String mapValues, Class clazz,
			boolean isGetDeclaredField, IModuleFeedbackChannel moduleFeedback) {
		// Split drops trailing empty strings, so the length-0 case occurs only for input made of
		// commas alone, e.g. ",,". A null mapValues throws.
		String[] splitValues = mapValues.split(",");
		Field field = null;
		if (splitValues == null || splitValues.length == 0) {
			moduleFeedback.debug("Invalid input field name");
		} else {
			field = findField(splitValues, clazz,
					isGetDeclaredField, moduleFeedback, mapValues);

		}
		return field;
	}

	
	/**
	 * The method will iterate all the string in the input array split values
	 * and will search for the field name
	 * 
	 * @param splitValues
	 *            :Array of string
	 * @param clazz
	 *            :
	 * @param isGetDeclaredField
	 *            : True: declared is true False: Declared is false
	 * @param moduleFeedback
	 * @param mapValues
	 * @return null: Illegal parameter/ Invalid entry in fields Field:Last found
	 *         field attribtue
	 */
	private static Field findField(String[] splitValues,
			Class clazz, boolean isGetDeclaredField,
			IModuleFeedbackChannel moduleFeedback, String mapValues) {
		Field field = null;
		// Every name is tried. A later hit replaces an earlier one, and a later miss keeps the
		// earlier one. For "a, b" with both fields present, the result is the field b.
		for (int i = 0; i < splitValues.length; i++) {
			splitValues[i] = splitValues[i].trim();
			try {
				if (isGetDeclaredField) {
					// Declared fields may have any visibility but must belong to this class.
					// getField finds only public fields, inherited ones included.
					field = clazz.getDeclaredField(splitValues[i]);
					field.setAccessible(true);
				} else {
					field = clazz.getField(splitValues[i]);
					if (field != null) {
						field.setAccessible(true);
					}
				}
				if (field != null) {
					moduleFeedback.debug("*** Field name found "
							+ field + " map Values " + mapValues
							+ " clazz is " + clazz
							+ " isDeclared " + isGetDeclaredField);
				}

			} catch (NoSuchFieldException e) {
				// The not-found message depends only on the last name, even when an earlier name
				// matched.
				if (i == splitValues.length - 1) {
					moduleFeedback
							.debug("**Field Name not found map Values "
									+ mapValues + " clazz is " + clazz
									+ " isDeclared " + isGetDeclaredField);
				} else {
					moduleFeedback.debug("Fetching field name in progress");
				}
			}
		}
		return field;
	}

}
