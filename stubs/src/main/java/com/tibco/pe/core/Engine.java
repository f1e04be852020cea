/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): the process engine. Its properties are null
 * until the engine has started and set them.
 */
package com.tibco.pe.core;

import java.util.Properties;

public class Engine {

    /** The engine's properties, read by name. */
    public static class EngineProperties extends Properties {

        public String getString(String key) {
            return getProperty(key);
        }
    }

    public static EngineProperties props;
}
