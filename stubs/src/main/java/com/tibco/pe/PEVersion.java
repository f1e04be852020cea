/* Plain stand-in of TIBCO BusinessWorks (not its code): the engine's version. */
package com.tibco.pe;

public class PEVersion {

    public static String version = "5.0";
}
