/* Plain stand-in of TIBCO BusinessWorks (not its code): Rendezvous, and its version. */
package com.tibco.tibrv;

public class Tibrv {

    private static final String VERSION_STRING = "8.0";
}
