/*
 * Owner of app map nodes and edges (an application or a business transaction component), part 004's
 * own interface written from its callers. It is built here in stubs because the agent's API below
 * (IAppMapDecisionSupportBean, IOwnerRepository, IAppMapStackCollectDataStructure) names it.
 */
package com.dorratra.introscope.spec.server.appmap;

public interface IAppMapOwner {

    long getId();

    String getName();

    boolean isNullInstance();

    boolean isDelayedInstance();
}
