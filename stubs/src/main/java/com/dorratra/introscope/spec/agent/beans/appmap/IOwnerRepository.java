/* Plain stand-in of the APM agent's API (not its code): the local and remote owners of one lookup. */
package com.dorratra.introscope.spec.agent.beans.appmap;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.List;

public interface IOwnerRepository {

    List getCurrentLocalOwners();

    List getCurrentRemoteOwners();

    boolean isEmpty();

    IAppMapOwner getLastRemoteOwner();

    void setLastRemoteOwner(IAppMapOwner owner);

    boolean hasLastRemoteOwner();

    boolean hasLocalOwners();

    boolean hasRemoteOwners();

    void setCurrentLocalOwners(List owners);

    void setCurrentRemoteOwners(List owners);
}
