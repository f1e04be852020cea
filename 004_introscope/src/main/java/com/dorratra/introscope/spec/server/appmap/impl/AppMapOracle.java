/*
 * Decides whether app-map candidates (cross-process edges, dependencies, node metrics and
 * parent-child links) are seen for the first time, by recording them in aged sets that subclasses
 * supply. It also sends the agent's environment identifiers as a synthetic edge on a heartbeat.
 * setAgent must be called before anything works: it stores the agent, builds the aged sets,
 * registers the aging-time property and starts the heartbeat behaviors. Until then every query
 * returns a neutral value. A volatile flag, shared by listeners, the aging property and a send
 * behavior, marks when the environment edge must go out again.
 */
package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.appmap.agent.trace.AppMapNameHelperFactory;
import com.dorratra.introscope.appmap.agent.trace.IAppMapNameHelper;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.IAppMapStackCollectDataStructure;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.container.beans.AIsengardBean;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.adt.IAgedSet;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.hot.LongConfigurationProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses own the four aged sets and build them in initializeAgingStructures, which runs before
 * fAgingStarted is set.
 */
public abstract class AppMapOracle extends AIsengardBean implements IAppMapDecisionSupportBean, ITraceSupport {

  /**
   * 30 * 1000 = 30,000, the cycle passed to both environment WaitAndExecuteBehavior instances.
   */
  private final static int kSendEnvironmentCycleTime = 30 * 1000;

  static protected final Module kModule = new Module("AppMapOracle");

  // Guards the agent so that it is only set once
  private final int kHasBeenSet[] = new int[] {
    0
  };

  /**
   * Value written into kHasBeenSet[0] once the agent is stored; setAgent treats any value other
   * than 0 as already set.
   */
  private static int kSetValue = 1;

  /**
   * Volatile so that threads calling the query methods see the agent stored under the kHasBeenSet
   * lock.
   */
  private volatile IAgent fAgent;

  // Set once the aging sets and the aging property are in place
  private volatile boolean fAgingStarted = false;

  /**
   * Created in startAging and null before it, which is why getEdgeAging checks shouldNotRun before
   * reading it.
   */
  public EdgeAgingConfigurationProperty fEdgeAgingProperty;

  public void activate() throws Exception {
  }

  protected AppMapOracle() {
  }

  /**
   * Only the first call stores the agent, starts aging and returns true; later calls, even with a
   * different agent, return false and change nothing. fAgent is assigned before startAging because
   * startAging reads it through getAgent.
   */
  public boolean setAgent(final IAgent agent) {
    synchronized (kHasBeenSet) {
      if (kHasBeenSet[0] == 0) {
        kHasBeenSet[0] = kSetValue;
        fAgent = agent;
        startAging(fAgent);
        reporter.setAgent(fAgent);
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * The aged sets are built first, and fAgingStarted is set only after the property is registered,
   * so a query that passes shouldNotRun finds both the sets and fEdgeAgingProperty in place. The
   * fetch behavior runs on the config heartbeat with period 1000L; without a heartbeat only a
   * debug message is written.
   */
  private void startAging(final IAgent agent) {
    initializeAgingStructures(agent);
    fEdgeAgingProperty = new EdgeAgingConfigurationProperty(agent);
    getAgent().IAgent_getConfigurationManager().add(fEdgeAgingProperty, true);
    fAgingStarted = true;

    IntervalHeartbeat configHeartbeat = getAgent().IAgent_getConfigHeartbeat();
    if (configHeartbeat != null) {
      new AppMapAgingFetchBehavior(this, configHeartbeat, 1000L, "Fetch behavior for app map");
    } else {
        getAgent().IAgent_getModuleFeedback().debug(
          "No heartbeat available. This should happen in tests only");
    }
    initializeEnvironmentPropertiesListenersAndBehavior();
  }

  protected abstract boolean initializeAgingStructures(final IAgent agent);

  protected IAgent getAgent() {
    return fAgent;
  }

  /**
   * True until setAgent has stored an agent and startAging has set fAgingStarted; every public
   * query checks it first and returns a neutral value instead.
   */
  protected boolean shouldNotRun() {
    if (fAgent == null || !fAgingStarted) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public IOwnerRepository getCurrentOwnerList(final String ownerType) {
    if (shouldNotRun()) {
      return null;
    }
    final IAppMapNameHelper helper = AppMapNameHelperFactory.getNameHelper(getAgent(), ownerType);
    return helper.getCurrentOwnerList(getSharedProcessDataCache());
  }

  @Override
  public boolean evaluateCrossProcessUniqueness(final IUniqueCandidate component) {
    if (shouldNotRun()) {
      return false;
    }
    final IAgedSet edgeMap = getCrossProcessEdgeMap();
    if (edgeMap.containsAged(component)) {
      return false;
    }
    return edgeMap.addAged(component);
  }

  @Override
  public boolean evaluateDependencyUniqueness(final IUniqueCandidate component) {
    if (shouldNotRun()) {
      return false;
    }
    final IAgedSet noticedDependencies = getNoticedDependenciesMap();
    if (noticedDependencies.containsAged(component)) {
      return false;
    }
    return noticedDependencies.addAged(component);
  }

  @Override
  public boolean evaluateNodeMetricUniquenes(final IUniqueCandidate component) {
    if (shouldNotRun()) {
      return false;
    }
    final IAgedSet noticedNodeMetrics = getNoticedMetrics();
    if (noticedNodeMetrics.containsAged(component)) {
      return false;
    }
    return noticedNodeMetrics.addAged(component);
  }

  @Override
  public boolean evaluateParentChildUniqueness(final IUniqueCandidate component) {
    if (shouldNotRun()) {
      return false;
    }
    final IAgedSet set = getNoticedParentChildDependency();
    if (set.containsAged(component)) {
      return false;
    }
    return set.addAged(component);
  }

  @Override
  public void revertCrossProcessUniqueness(final IUniqueCandidate component) {
    if (shouldNotRun()) {
      return;
    }
    final Object removed = getCrossProcessEdgeMap().remove(component);
    if ((removed == null) && getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
        getAgent().IAgent_getModuleFeedback().trace(kModule,
                                            "Could not find object to be removed in revertCrossProcessUniqueness" + component);
    }
  }

  @Override
  public void revertDependencyUniqueness(final IUniqueCandidate component) {
    if (shouldNotRun()) {
      return;
    }
    final Object removed = getNoticedDependenciesMap().remove(component);
    if ((removed == null) && getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
        getAgent().IAgent_getModuleFeedback().trace(kModule,
                                            "Could not find obejct to be removed in revertDependencyUniqueness"
                                                            + component);
    }
  }

  @Override
  public void revertNodeMetricUniquenes(final IUniqueCandidate component) {
    if (shouldNotRun()) {
      return;
    }
    final Object removed = getNoticedMetrics().remove(component);
    if ((removed == null) && getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
        getAgent().IAgent_getModuleFeedback().trace(kModule,
                                            "Could not find obejct to be removed in revertNodeMetricUniquenes"
                                                            + component);
    }
  }

  @Override
  public void revertParentChildUniqueness(final IUniqueCandidate component) {
    // Same guard as shouldNotRun, written out inline.
    if (fAgent == null || !fAgingStarted) {
      return;
    }
    final Object removed = getNoticedParentChildDependency().remove(component);
    if ((removed == null) && getAgent().IAgent_getModuleFeedback().isTraceEnabled(kModule)) {
        getAgent().IAgent_getModuleFeedback().trace(kModule,
                                            "Could not find obejct to be removed in revertParentChildUniqueness"
                                                            + component);
    }
  }

  /**
   * Each getter returns the subclass's aged set and is reached only after shouldNotRun returns
   * false.
   */
  protected abstract IAgedSet getCrossProcessEdgeMap();

  protected abstract IAgedSet getNoticedDependenciesMap();

  protected abstract IAgedSet getNoticedMetrics();

  protected abstract IAgedSet getNoticedParentChildDependency();

  private static final String kAppMapEdgeAgingProperty = "introscope.agent.appmap.aging.agingTime";

  /**
   * 1000L * 60 * 60 * 24 * 30 = 2,592,000,000, thirty days in milliseconds; the L suffix keeps the
   * product in long arithmetic, since it would overflow int.
   */
  private static final long kDefaultAgingTime = 1000L * 60L * 60L * 24L * 30L;

  /**
   * Long.MAX_VALUE before aging starts, otherwise the last value handed to the property's set.
   */
  public long getEdgeAging() {
    if (shouldNotRun()) {
      return Long.MAX_VALUE;
    }
    return fEdgeAgingProperty.getAgingValue();
  }

  /**
   * One thirtieth of the edge aging, but never below 60,000. With the default 2,592,000,000 this
   * gives 86,400,000; with 600,000 the quotient 20,000 is raised to 60,000.
   */
  public long getCheckAging(final long edgeAgingValue) {
    if (shouldNotRun()) {
      return Long.MAX_VALUE;
    }
    return Math.max(edgeAgingValue / (long) 30, 60L * 1000L);
  }

  public final class EdgeAgingConfigurationProperty extends LongConfigurationProperty {

    long value;

    /**
     * Registered with the agent's configuration manager in startAging, under
     * kAppMapEdgeAgingProperty with kDefaultAgingTime as its default.
     */
    EdgeAgingConfigurationProperty(final IAgent agent) {
      super(kAppMapEdgeAgingProperty, kDefaultAgingTime, agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
    }

    public long getAgingValue() {
      return value;
    }

    /**
     * Expects a Long; any other type throws ClassCastException. A changed aging time also marks
     * the environment edge for resending.
     */
    public void set(final Object newValue) {
      value = ((Long) newValue).longValue();
      fShouldSendEnvironmentVariables = true;
    }
  }

  /**
   * The same cache is passed to every name helper in getCurrentOwnerList.
   */
  protected static SharedCrossProcessData getSharedProcessDataCache() {
    return ComponentTracer.staticGetCrossProcessDataCache();
  }

  /**
   * True means the environment edge should go out on the next send cycle.
   */
  private volatile boolean fShouldSendEnvironmentVariables = false;
  private AgentInformationReporter reporter = new AgentInformationReporter();

  private void initializeEnvironmentPropertiesListenersAndBehavior() {
    // The same listener is added for both plain and negotiated name changes, so either kind
    // requests a resend, as does an environment change.
    final INameChangeListener listener = new INameChangeListener() {

      @Override
      public void INameChangeListener_nameChanged(final String newName) {
        fShouldSendEnvironmentVariables = true;
      }
    };

    final EnvironmentAdministrator.IEnvironmentChangeListener environmentChangeListener = new EnvironmentAdministrator.IEnvironmentChangeListener() {
      @Override
      public void environmentChanged() {
        fShouldSendEnvironmentVariables = true;
      }
    };

    // Only connection state matters here. Connecting requests a resend, while a disconnect or a
    // failed connection cycle clears the request so no send is tried while no server is reachable.
    // The agent-control callbacks are left empty.
    final IServerConnectionObserver connectionObserver = new IServerConnectionObserver() {

      @Override
      public void agentControlStartReportingMetric(AgentMetric metric) {
      }

      @Override
      public void agentControlStopReportingMetric(AgentMetric metric) {
      }

      @Override
      public void agentControlAddTTFilter(ITransactionTraceFilter filter) {
      }

      @Override
      public void agentControlRemoveTTFilter(ITransactionTraceFilter filter) {
      }

      @Override
      public void agentControlSetReportingState(boolean reportState) {
      }

      @Override
      public void serverConnected() {
        fShouldSendEnvironmentVariables = true;
      }

      @Override
      public void serverDisconnected() {
        fShouldSendEnvironmentVariables = false;
      }

      @Override
      public void serverConnectionCycleFailed(int count) {
        fShouldSendEnvironmentVariables = false;
      }

    };

    // Applies the same connection rule as connectionObserver, through the up and down
    // notification.
    final IServerConnectionNotification connectionUpNotification = new IServerConnectionNotification() {

      @Override
      public void connectionUp() {
        fShouldSendEnvironmentVariables = true;
      }

      @Override
      public void connectionDown() {
        fShouldSendEnvironmentVariables = false;
      }
    };

    // Listeners are registered only once a connected server is found. execute returns false while
    // there is none, and true after registering, which also forces a first send by setting the
    // flag.
    new WaitAndExecuteBehavior(fAgent.IAgent_getCommonHeartbeat(), kSendEnvironmentCycleTime,
                               "Check Connection for Send Environment App Map Edge") {
      @Override
      protected boolean execute() {
        IsengardServerConnectionManager connectionManager = fAgent.IAgent_getIsengardServerConnection();
        if ((connectionManager != null) && ((connectionManager.getConnectedServer() != null) && (connectionManager.getConnectedServer().isConnected()))) {
          fAgent.IAgent_addNameChangeListener(listener);
          fAgent.IAgent_addNegotiatedNameChangeListener(listener);
          fAgent.IAgent_getEnvironmentAdministrator().addEnvironmentChangeListener(environmentChangeListener);
          fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(connectionObserver);
          fAgent.IAgent_getIsengardServerConnection().addConnectionObserver(connectionUpNotification);
          fShouldSendEnvironmentVariables = true;
          return true;
        } else {
          return false;
        }
      }
    };

    // Each cycle sends the environment edge only if the flag is set, then calls the reporter;
    // execute always returns false.
    new WaitAndExecuteBehavior(fAgent.IAgent_getCommonHeartbeat(), kSendEnvironmentCycleTime, "Send Environment App Map Edge") {

      @Override
      protected boolean execute() {
        reportEnvironmentInformation(false);
        reporter.reportEnvironmentInformation();
        return false;
      }
    };
  }

  @Override
  public void reportEnvironmentInformation(boolean force) {
    if (fShouldSendEnvironmentVariables || force) {
      // Cleared before the edge is built, so a change flagged during sending sets it again and
      // goes out on the next cycle instead of being lost.
      fShouldSendEnvironmentVariables = false;
      final EnvironmentAdministrator ea = fAgent.IAgent_getEnvironmentAdministrator();
      Map properties = ea.calculateNetInterfaceProperties();
      AppDef environmentOwner = AppDef.getInstance("<ENVIRONMENT_IDENTIFIERS_OWNER>");
      // Start and end nodes share the environment owner and the same network-interface properties
      // and differ only in their HEAD and TAIL names; the edge between them carries the
      // identifiers.
      final IAppMapStackCollectDataStructure startNode = getNode(null, null, null,
                                                                "ENVIRONMENT_IDENTIFIERS_HEAD", "<ENVIRONMENT_IDENTIFIERS_OWNER>",
                                                                "MethodClass", false, properties, environmentOwner);
      final IAppMapStackCollectDataStructure endNode = getNode(null, null, null, "ENVIRONMENT_IDENTIFIERS_TAIL",
                                                               "<ENVIRONMENT_IDENTIFIERS_OWNER>", "MethodClass",
                                                               false, properties, environmentOwner);
      IAppMapStackCollectDataStructure edge = getEdge(environmentOwner, startNode, endNode, endNode.getOwner(),
                                                      startNode.getOwner());
      List newList = new ArrayList();
      newList.add(edge);
      boolean wasEdgeQueued = reportEdge(new ICallBackOnSent() {
        @Override
        public void onSent(boolean sucess) {
          if (!sucess && !force) {
              fAgent.IAgent_getModuleFeedback().error(kModule,
                                               "Unable to send environment variables to app map");
          }
        }
      }, newList);

      // If reportEdge did not queue the edge, the flag is restored so the next cycle retries.
      if (!wasEdgeQueued) {
        fShouldSendEnvironmentVariables = true;
      }
    }
  }
}
