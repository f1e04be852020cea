/* Plain stand-in of the APM agent's repackaged library (not its code): copy-on-write set, handed on to the JDK's. */
package com.dorratra.EDU.oswego.cs.dl.util.concurrent;

public class CopyOnWriteArraySet extends java.util.concurrent.CopyOnWriteArraySet<Object> {
}
