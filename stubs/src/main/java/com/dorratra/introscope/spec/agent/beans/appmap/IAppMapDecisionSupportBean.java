/* Plain stand-in of the APM agent's API (not its code): decides what of the app map is new and sends it. */
package com.dorratra.introscope.spec.agent.beans.appmap;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;

import java.util.List;
import java.util.Map;

public interface IAppMapDecisionSupportBean {

    interface IUniqueCandidate {
        IUniqueCandidate getMetricEnabledCandidateFromCandidate(String metric);

        String getMetric();
    }

    interface ICallBackOnSent {
        void onSent(boolean success);
    }

    IOwnerRepository getCurrentOwnerList(String ownerType);

    boolean evaluateCrossProcessUniqueness(IUniqueCandidate component);

    boolean evaluateDependencyUniqueness(IUniqueCandidate component);

    boolean evaluateNodeMetricUniquenes(IUniqueCandidate component);

    boolean evaluateParentChildUniqueness(IUniqueCandidate component);

    void revertCrossProcessUniqueness(IUniqueCandidate component);

    void revertDependencyUniqueness(IUniqueCandidate component);

    void revertNodeMetricUniquenes(IUniqueCandidate component);

    void revertParentChildUniqueness(IUniqueCandidate component);

    IAppMapStackCollectDataStructure getNode(String host, String process, String agent, String name, String type,
            String level, boolean isPhysical, Map targetProperties, IAppMapOwner owner);

    IAppMapStackCollectDataStructure getEdge(IAppMapOwner owner, IAppMapStackCollectDataStructure head,
            IAppMapStackCollectDataStructure tail, IAppMapOwner headOwner, IAppMapOwner tailOwner);

    boolean reportEdge(ICallBackOnSent callback, List data);

    boolean reportMetrics(ICallBackOnSent callback, Map data);

    boolean reportParentChildRelation(ICallBackOnSent callback, IAppMapStackCollectDataStructure parent,
            IAppMapStackCollectDataStructure child);

    boolean isParentLevel(String nodeLevel);

    void startDataStructureAging(long edgeAgingValue);

    void reportEnvironmentInformation(boolean force);
}
