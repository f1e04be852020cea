/*
 * Plain stand-in of the APM agent's API (not the agent's code): calls methods and reads fields by name.
 * The forms given a feedback channel report a failure there (at debug) and return null; the flag lets
 * them reach declared, non-public methods too.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

    public static Object invokeMethodOnObject(Object object, String methodName, Class[] parameterTypes, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return object.getClass().getMethod(methodName, parameterTypes).invoke(object, args);
    }

    public static Object invokeMethodOnObject(Object object, String methodName, boolean declared,
            IModuleFeedbackChannel feedback) {
        return invokeMethodOnObject(object.getClass(), object, methodName, new String[0], new Object[0], declared,
                feedback);
    }

    public static Object invokeMethodOnObject(Object object, String methodName, String[] parameterTypeNames,
            Object[] args, boolean declared, IModuleFeedbackChannel feedback) {
        return invokeMethodOnObject(object.getClass(), object, methodName, parameterTypeNames, args, declared,
                feedback);
    }

    public static Object invokeMethodOnObject(Class clazz, Object object, String methodName,
            String[] parameterTypeNames, Object[] args, boolean declared, IModuleFeedbackChannel feedback) {
        try {
            return ReflectionLookupStore.lookupMethodOnClass(clazz, methodName, parameterTypeNames, declared, feedback)
                    .invoke(object, args);
        } catch (Exception e) {
            feedback.debug("Cannot call " + clazz.getName() + "." + methodName, e);
            return null;
        }
    }

    /** Calls a static method of the class of that name. */
    public static Object invokeMethodOnClass(ClassLoader loader, String className, String methodName,
            String[] parameterTypeNames, Object[] args, boolean declared, IModuleFeedbackChannel feedback) {
        try {
            return invokeMethodOnObject(ReflectionLookupStore.lookupClass(className, loader, false), null, methodName,
                    parameterTypeNames, args, declared, feedback);
        } catch (ReflectionLookupException e) {
            feedback.debug("Cannot call " + className + "." + methodName, e);
            return null;
        }
    }

    /** The value of a field declared on the class or a superclass. */
    public static Object getFieldValueOfObject(Class clazz, Object object, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
