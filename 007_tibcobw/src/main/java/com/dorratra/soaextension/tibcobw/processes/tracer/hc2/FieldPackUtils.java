/*
 * Provides static reflection helpers for calling methods and reading fields by name, plus a name
 * sanitizer. The method helpers look up public methods, the inherited ones included, and enable
 * access before invoking. The field helpers read fields declared directly on the object's runtime
 * class. Reflection exceptions are passed to the caller instead of being handled here.
 */
package com.dorratra.soaextension.tibcobw.processes.tracer.hc2;

import com.dorratra.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FieldPackUtils {

	/**
	 * These are the characters that formatToBeResourceSafe replaces. The colon also separates
	 * parts of metric names such as "component:Errors Per Interval".
	 */
	public static final char [] kIllegalResourceChars = {':'};

	
	/**
	 * Resolves the method on the target's runtime class. A null target throws
	 * NullPointerException, and an exception thrown by the invoked method arrives as
	 * InvocationTargetException.
	 */
	public static Object invokeMethodOnObject( Object target, 
			                                   String methodName,
			                                   Class [] parameterTypes,
			                                   Object [] parameters ) throws NoSuchMethodException,
			                                                                 SecurityException,
			                                                                 IllegalArgumentException,
			                                                                 IllegalAccessException, InvocationTargetException
	{
		Class classToInvoke = target.getClass();
		
		Method toInvoke = classToInvoke.getMethod(methodName, parameterTypes );
		
		toInvoke.setAccessible(true);
		
		return toInvoke.invoke(target, parameters );

	}
	
	/**
	 * The lookup uses the supplied class instead of the target's runtime class. The target must be
	 * an instance of that class, or invoke throws IllegalArgumentException.
	 */
	public static Object invokeMethodOnObject( Class classToInvoke,
			                                   Object target, 
                                               String methodName,
                                               Class [] parameterTypes,
                                               Object [] parameters ) throws NoSuchMethodException,
                                                                             SecurityException,
                                                                             IllegalArgumentException,
                                                                             IllegalAccessException, InvocationTargetException
    {
        Method toInvoke = classToInvoke.getMethod(methodName, parameterTypes );
        
        toInvoke.setAccessible(true);
        
        return toInvoke.invoke(target, parameters );

    }
	
	/**
	 * The method is invoked with a null receiver, so only static methods succeed. An instance
	 * method throws NullPointerException.
	 */
	public static Object invokeMethodOnClass( Class classToInvoke,
			                                  String methodName,
			                                  Class [] parameterTypes,
			                                  Object [] parameters )  throws NoSuchMethodException,
                                                                             SecurityException,
                                                                             IllegalArgumentException,
                                                                             IllegalAccessException, InvocationTargetException
	{
		Method toInvoke = classToInvoke.getMethod(methodName, parameterTypes );
		
		toInvoke.setAccessible(true);
		
		return toInvoke.invoke(null, parameters );
		
	}

	/**
	 * Passes the colon set and '_' to StringUtils.replaceIllegalChars.
	 */
	public static String formatToBeResourceSafe( String candidate )
	{
		return StringUtils.replaceIllegalChars( candidate, kIllegalResourceChars, '_' );
	}
	

	/**
	 * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
	 * throws NoSuchFieldException. setAccessible lets private fields be read.
	 */
	public static Object getFieldValueOfObject(Object obj, String fieldName) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		Class cl = obj.getClass();
		
		Field privateField = cl.getDeclaredField(fieldName);
		
		privateField.setAccessible(true);
		
		return privateField.get(obj);
	}
	
    /**
     * getInt accepts int fields and fields widened from byte, short or char. Any other type throws
     * IllegalArgumentException.
     */
    public static int getFieldIntValueOfObject(Object obj, String fieldName) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
    {
        Class cl = obj.getClass();
        
        Field privateField = cl.getDeclaredField(fieldName);
        
        privateField.setAccessible(true);
        
        return privateField.getInt(obj);
    }
}
