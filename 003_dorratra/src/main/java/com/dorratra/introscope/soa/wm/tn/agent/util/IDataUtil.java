/*
 * One reflective helper that reads a top-level value from an IData through ValuesEmulator, loading
 * both classes from a caller-supplied class loader.
 */
package com.dorratra.introscope.soa.wm.tn.agent.util;

import java.lang.reflect.Method;

public class IDataUtil {

    /**
     * Private constructor: only the static method is used.
     */
    private IDataUtil(){}

    /**
     * Gets the specified top-level value from a ValuesEmulator (IData wrapper).
     */
    public static synchronized Object getValueEmulator(Object objIData, String key, ClassLoader clsLoader)
    {
        Object objValue = null;
        try
        {
            Class clsIData = Class.forName("com.wm.data.IData", false, clsLoader);
            Class clsValuesEmulator = Class.forName("com.wm.data.ValuesEmulator", false, clsLoader);

            Method mthGetValuesEm = clsValuesEmulator.getMethod("get", clsIData, String.class);
            // The static get is invoked with a null receiver.
            objValue = mthGetValuesEm.invoke(null, objIData, key);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return objValue;
    }
}
