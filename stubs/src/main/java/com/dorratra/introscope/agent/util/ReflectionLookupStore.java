/*
 * Plain stand-in of the APM agent's API (not the agent's code): finds classes and methods by name.
 * Parameter types given by name are loaded through the class's own loader.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

public class ReflectionLookupStore {

    public static Class lookupClass(String className, ClassLoader loader, boolean initialize)
            throws ReflectionLookupException {
        try {
            return Class.forName(className, initialize, loader);
        } catch (ClassNotFoundException e) {
            throw new ReflectionLookupException("No class " + className, e);
        } catch (LinkageError e) {
            throw new ReflectionLookupException("Cannot load class " + className, e);
        }
    }

    /** The method (public, or when declared is set also declared on the class or its superclasses). */
    public static Method lookupMethodOnClass(Class clazz, String methodName, String[] parameterTypeNames,
            boolean declared, IModuleFeedbackChannel feedback) throws ReflectionLookupException {
        Class[] types = new Class[parameterTypeNames.length];
        try {
            for (int i = 0; i < types.length; i++) {
                types[i] = Class.forName(parameterTypeNames[i], false, clazz.getClassLoader());
            }
            return findMethod(clazz, methodName, types, declared);
        } catch (ClassNotFoundException e) {
            throw new ReflectionLookupException("No parameter class for " + clazz.getName() + "." + methodName, e);
        } catch (NoSuchMethodException e) {
            feedback.debug("No method " + clazz.getName() + "." + methodName);
            throw new ReflectionLookupException("No method " + clazz.getName() + "." + methodName, e);
        }
    }

    static Method findMethod(Class clazz, String methodName, Class[] types, boolean declared)
            throws NoSuchMethodException {
        try {
            return clazz.getMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            if (!declared) {
                throw e;
            }
            for (Class c = clazz; c != null; c = c.getSuperclass()) {
                try {
                    Method method = c.getDeclaredMethod(methodName, types);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                    // look in the superclass
                }
            }
            throw e;
        }
    }
}
