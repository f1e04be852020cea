/* Plain stand-in of the APM agent's repackaged library (not its code): byte stream, handed on to the JDK's. */
package com.dorratra.org.apache.commons.io.output;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
