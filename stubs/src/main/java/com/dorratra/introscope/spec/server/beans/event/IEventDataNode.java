/* Plain stand-in of the APM agent's API (not the agent's code): a node of a transaction trace. */
package com.dorratra.introscope.spec.server.beans.event;

import java.util.Map;

public interface IEventDataNode {

    Map getParameters();

    int getSubNodeCount();

    IEventDataNode getSubNode(int index);

    Object getResource();
}
