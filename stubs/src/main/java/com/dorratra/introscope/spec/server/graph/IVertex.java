/* Plain stand-in of the APM agent's API (not its code): a vertex of a graph. */
package com.dorratra.introscope.spec.server.graph;

public interface IVertex {
}
