package com.dorratra.soaextension.tibcobw;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {
	private static volatile Field F_RequestExecutor_JakartaTransportContext = null;

	/**
	 * Only public no-argument methods are found, including inherited ones. Any failure, including
	 * a null object, gives false.
	 */
	public static boolean hasMethod(Object object, String methodName) {
		try {
			Object result = object.getClass().getMethod(methodName);
			if (result != null)
				return true;

		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Calls a public no-argument method. Null comes back for a null target, for a failed call
	 * (logged), and for a method that returns null or is void, so callers cannot tell these apart.
	 */
	public static Object invoke(Object target, String method,
			IModuleFeedbackChannel moduleFeedback) {
		try {
			if (target == null)
				return null;
			Method m = target.getClass().getMethod(method);
			m.setAccessible(true);
			return m.invoke(target);

		} catch (Exception e) {
			moduleFeedback.error("Error on method invocation: " + method);
			moduleFeedback.error(e);
		}
		return null;
	}

	public static String createStacktrace() {
		Throwable t = new Throwable();
		t.fillInStackTrace();
		StackTraceElement[] trace = t.getStackTrace();
		StringBuffer buf = new StringBuffer();
		// Starts at 1 to drop the frame of this method, so the trace begins at the caller.
		for (int i = 1; i < trace.length; i++) {
			StackTraceElement element = trace[i];
			buf.append(element).append("\n");
		}
		return buf.toString();
	}

	public static Field getF_RequestExecutor_JakartaTransportContext(
			Object obj, IModuleFeedbackChannel moduleFeedback)
			throws SecurityException, NoSuchFieldException {
		// The cached field is reused only while obj's runtime class is the field's declaring
		// class. Any other class triggers a new lookup that replaces the cache. A failed lookup
		// leaves null cached, so the next call searches again.
		Field field = F_RequestExecutor_JakartaTransportContext;
		if (field == null
				|| !field
						.getDeclaringClass().equals(obj.getClass())) {
			Class clazz = obj.getClass();
			moduleFeedback
					.debug(" getF_RequestExecutor_JakartaTransportContext constant is "
							+ KConstants.kF_RequestExecutor_JakartaTransportContext);
			field = getFieldReflection(
					KConstants.kF_RequestExecutor_JakartaTransportContext,
					clazz, true, moduleFeedback);
			F_RequestExecutor_JakartaTransportContext = field;
		}

		return field;

	}

	
	/**
	 * mapValues is a comma-separated list of candidate names, trimmed and tried in order. The
	 * first hit is returned and null if none match; for example "a, b" tries "a" and then "b". A
	 * declared lookup sees only clazz's own fields of any visibility. Otherwise only public
	 * fields, including inherited ones, are found.
	 */
	public static Field getFieldReflection(String mapValues, Class clazz,
			boolean isGetDeclaredField, IModuleFeedbackChannel moduleFeedback) {

		String splitValues[] = mapValues.split(",");
		Field field = null;
		if (splitValues != null && splitValues.length > 0) {
			for (int i = 0; i < splitValues.length; i++) {
				splitValues[i] = splitValues[i].trim();

				try {
					if (isGetDeclaredField) {
						field = clazz.getDeclaredField(splitValues[i]);
						field.setAccessible(true);

					} else {
						field = clazz.getField(splitValues[i]);
						field.setAccessible(true);
					}
					if (field != null) {
						moduleFeedback.debug("*** Field name found "
								+ field + " map Values " + mapValues
								+ " clazz is " + clazz + " isDeclared "
								+ isGetDeclaredField);
						return field;
					}
				} catch (NoSuchFieldException e) {
					// any NoSuchField exception would be ignored, so that
					// all candidate field names are searched
					if (i == splitValues.length - 1)
						moduleFeedback
								.debug("**Field Name not found map Values "
										+ mapValues + " clazz is " + clazz
										+ " isDeclared " + isGetDeclaredField);
					else
						moduleFeedback.debug("Fetching field name in progress");
				}

			}
		}
		return field;

	}

}
