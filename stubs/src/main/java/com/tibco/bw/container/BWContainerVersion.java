/* Plain stand-in of TIBCO BusinessWorks (not its code): the container's version. */
package com.tibco.bw.container;

public class BWContainerVersion {

    public static String version = "6.0";
}
