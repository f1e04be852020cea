/* Plain stand-in of the APM agent's API (not its code): a node or edge gathered on an app map stack. */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

public interface IAppMapStackCollectDataStructure {

    IAppMapOwner getOwner();

    Object getUniqueKeyObject();

    Object cloneObject();
}
