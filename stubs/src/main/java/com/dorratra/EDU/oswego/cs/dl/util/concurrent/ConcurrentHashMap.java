/* Plain stand-in of the APM agent's repackaged library (not its code): concurrent map, handed on to the JDK's. */
package com.dorratra.EDU.oswego.cs.dl.util.concurrent;

public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap<Object, Object> {
}
