/*
 * Static reflection helpers that call public methods by name and read fields declared on an
 * object's own class, plus a sanitizer for resource names. The three invoke variants differ only
 * in where the method is looked up and which receiver is used. Each finds a public method by name
 * and exact parameter types, marks it accessible and invokes it. Reflection exceptions reach the
 * caller unchanged. The field readers see only fields declared by the runtime class itself, so an
 * inherited field raises NoSuchFieldException.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer;

import com.dorratra.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FieldPackUtils
{
	/**
	 * Private constructor so the class is used only through its static members.
	 */
	private FieldPackUtils()
	{}
	
	/**
	 * The colon is the only character listed; formatToBeResourceSafe passes this array with '_' to
	 * StringUtils.replaceIllegalChars.
	 */
	protected static final char[] kIllegalResourceChars = {
        ':'};

	public static Object invokeMethodOnObject(Object object, String methodName, Class[] argumentTypes, Object[] arguments) throws NoSuchMethodException,
                                                                                                                         IllegalAccessException,
                                                                                                                         InvocationTargetException
	{
		Class clazz = object.getClass();
		// getMethod searches public methods, inherited ones included, on the receiver's runtime
		// class; a null object fails at getClass() before any lookup.
		Method method = clazz.getMethod(methodName, argumentTypes);
		method.setAccessible(true);
		return method.invoke(object, arguments);
	}

	/**
	 * Looks the method up on the given class rather than on the receiver's runtime class; the
	 * receiver is still passed to invoke.
	 */
	public static Object invokeMethodOnObject(Class clazz, Object object, String methodName, Class[] argumentTypes, Object[] arguments) throws NoSuchMethodException,
	                                                                                                                         IllegalAccessException,
	                                                                                                                         InvocationTargetException
	{
		Method method = clazz.getMethod(methodName, argumentTypes);
		method.setAccessible(true);
		return method.invoke(object, arguments);
	}

	public static Object invokeMethodOnClass(Class clazz, String methodName, Class[] argumentTypes, Object[] arguments) throws NoSuchMethodException,
                                                                                                                         IllegalAccessException,
                                                                                                                         InvocationTargetException
	{
		Method method = clazz.getMethod(methodName, argumentTypes);
		method.setAccessible(true);
		// Passing null as the receiver is only valid for a static method; Method.invoke throws
		// NullPointerException for an instance method.
		return method.invoke(null, arguments);
	}

	public static String formatToBeResourceSafe(String resourceName)
	{
		return StringUtils.replaceIllegalChars(resourceName, kIllegalResourceChars, '_');
	}

	public static Object getFieldValueOfObject(Object obj, String fieldName) throws NoSuchFieldException, IllegalAccessException
	{
		// getDeclaredField ignores superclasses, so the field must be declared on the exact
		// runtime class of obj.
		Field privateField = obj.getClass().getDeclaredField(fieldName);
		privateField.setAccessible(true);
		return privateField.get(obj);
	}

	public static int getFieldIntValueOfObject(Object obj, String fieldName) throws NoSuchFieldException, IllegalAccessException
	{
		Field privateField = obj.getClass().getDeclaredField(fieldName);
		privateField.setAccessible(true);
		// Field.getInt accepts int fields and narrower primitives that widen to int; any other
		// field type throws IllegalArgumentException.
		return privateField.getInt(obj);
	}
}
