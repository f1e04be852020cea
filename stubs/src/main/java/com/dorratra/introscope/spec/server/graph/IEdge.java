/* Plain stand-in of the APM agent's API (not its code): an edge of a graph. */
package com.dorratra.introscope.spec.server.graph;

public interface IEdge {
}
