/*
 * Wires app map tracing into the agent. IAgentService_startService loads the decision-support
 * oracle, decides whether cross-process replay is needed and registers hot configuration
 * properties. Setting the enabling property to true adds four blame stack allocators to the
 * component tracer through registerBlameStack, and setting it to false removes them. State is
 * static, so the getters serve other classes once startService has run, and the allocators build
 * AppMapStack objects from the current fAgent and oracle. evaluateShutdown turns tracing off after
 * repeated errors and schedules a heartbeat task that restores the configured value.
 */
package com.dorratra.introscope.appmap.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.trace.ITraceSupportFactory;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.trace.hc2.AppMapReplayer;
import com.dorratra.introscope.extension.PlatformCheckUtil;
import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.Map;
import java.util.Set;

public class AppMapService implements IAgentService {
    /**
     * Entry point class name of the plugin whose presence allows replay at cross-process exit even
     * when cross-process support is required.
     */
    private static final String kDefaulWebServiceDependencyMapServiceEntryPoint = "com.dorratra.introscope.agent.extensions.service.MapTracingService";
    private static final String kClassStackTypeString = "Class";
    private static final String kClassMethodStackTypeString = "MethodClass";
    private static final String kOwnerTypeBTString = "BusinessTransactionComponent";
    private static final String kOwnerTypeAppString = "Application";
    /**
     * Set only when startService finds an IAppMapDecisionSupportBean; each allocator passes
     * whatever value it holds at allocation time, null included.
     */
    private static volatile IAppMapDecisionSupportBean kOracle;
    /**
     * These stack types carry no members; getStack compares them by identity and getStackType
     * selects them from strings.
     */
    public static final IStackType kStackTypeClassMethodApp = new IStackType() {
    };
    public static final IStackType kStackTypeClassApp = new IStackType() {
    };
    public static final IStackType kStackTypeClassMethodBT = new IStackType() {
    };
    public static final IStackType kStackTypeClassBT = new IStackType() {
    };
    /**
     * Fallback for fMaxConsecutiveErrors until NumberOfConsecutiveErrorProperty sets it, and that
     * property's default.
     */
    public static final int kDefaultConsecutiveErrors = 3;
    private static final int kDelayOnRestartAppMap = 1800000;
    private static final String kAppMapEnablingProperty = "introscope.agent.appmap.enabled";
    private static final String kMetricsEnablingProperty = "introscope.agent.appmap.metrics.enabled";
    private static final String kCatalystEnablingProperty = "introscope.agent.appmap.catalystIntegration.enabled";
    private static final String kIntermediateNodesEnablingProperty = "introscope.agent.appmap.intermediateNodes.enabled";
    private static final String kOwnersEnablingProperty = "introscope.agent.appmap.owners.enabled";
    private static final String kLevelsEnablingProperty = "introscope.agent.appmap.levels.enabled";
    private static final String kNumberOfConsecutiveErrorsProperty = "introscope.agent.appmap.consecutiveerrors.max";
    private static final String kShutdownOnMaxErrorsProperty = "introscope.agent.appmap.consecutiveerrors.shutdown";
    private static final String kRestartDelayOnMaxErrorsProperty = "introscope.agent.appmap.consecutiveerrors.restart.delay";
    private static final Module kAppMapServiceModule = new Module("AppMapService");
    /**
     * Created once, on the first startService call that gets past the enabled and oracle checks;
     * until then the getters that read them find null.
     */
    private static volatile DependencyMapEnabledConfigurationProperty fIsEnabledProperty;
    private static volatile MetricsEnabledConfigurationProperty fMetricsEnabledProperty;
    private static volatile CatalystIntegrationEnabledConfigurationProperty fCatalystEnabledProperty;
    private static volatile IntermediateNodesEnabledConfigurationProperty fIntermediateNodesEnabledProperty;
    /**
     * Each allocator ignores the snapshot policy and listener registration, and builds a new
     * AppMapStack from the current static fAgent and oracle, so a stack allocated before
     * startService sets them receives nulls.
     */
    private static final IBlameStackAllocator fAllocatorClassMethodLevel = new IBlameStackAllocator() {
        public void addAllocatorChangeListener(IAllocatorChangeListener listener) {
        }

        @SuppressWarnings("rawtypes")
        @Override
        public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
            return new AppMapStack(fAgent, kStackTypeClassMethodApp,
                    kClassMethodStackTypeString, kOwnerTypeAppString,
                    getOracleInstance());
        }
    };
    private static final IBlameStackAllocator fAllocatorClassLevel = new IBlameStackAllocator() {
        public void addAllocatorChangeListener(IAllocatorChangeListener listener) {
        }

        @SuppressWarnings("rawtypes")
        @Override
        public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
            return new AppMapStack(fAgent, kStackTypeClassApp,
                    kClassStackTypeString, kOwnerTypeAppString,
                    getOracleInstance());
        }
    };
    private static final IBlameStackAllocator fAllocatorBTClassMethodLevel = new IBlameStackAllocator() {
        public void addAllocatorChangeListener(IAllocatorChangeListener listener) {
        }

        @SuppressWarnings("rawtypes")
        @Override
        public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
            return new AppMapStack(fAgent, kStackTypeClassMethodBT,
                    kClassMethodStackTypeString, kOwnerTypeBTString,
                    getOracleInstance());
        }
    };
    private static final IBlameStackAllocator fAllocatorBTClassLevel = new IBlameStackAllocator() {
        public void addAllocatorChangeListener(IAllocatorChangeListener listener) {
        }

        @SuppressWarnings("rawtypes")
        @Override
        public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy) {
            return new AppMapStack(fAgent, kStackTypeClassBT,
                    kClassStackTypeString, kOwnerTypeBTString,
                    getOracleInstance());
        }
    };
    private static volatile int fDelayOnRestartAppMap = DelayOnRestartProperty.kDefaultValue;
    /**
     * Keeps the four allocators in a fixed order so registration and removal walk the same set;
     * filled by the constructor.
     */
    private final IBlameStackAllocator[] fAllAllocators = new IBlameStackAllocator[4];
    private static volatile IAgent fAgent;
    /**
     * True while the allocators are on the component tracer; stops registerBlameStack from adding
     * or removing them twice.
     */
    private static volatile boolean fIsRegistered = false;
    private static volatile boolean fHasStarted = false;
    public static volatile int fMaxConsecutiveErrors = kDefaultConsecutiveErrors;
    private static volatile boolean fShutdownOnMaxErrors;
    private static volatile IGuaranteedCounter fConsecutiveProblems;
    /**
     * Null means no owner or level is enabled; the set properties store an empty set as null.
     */
    private static volatile Set fEnabledOwners = null;
    private static volatile Set fEnabledLevels = null;
    private static volatile boolean fIsCrossProcessSupportRequired = false;
    private static volatile boolean fRequiresReplayedAtCrossProcessExit = false;

    public AppMapService() {
        this.fAllAllocators[0] = fAllocatorClassMethodLevel;
        this.fAllAllocators[1] = fAllocatorClassLevel;
        this.fAllAllocators[2] = fAllocatorBTClassMethodLevel;
        this.fAllAllocators[3] = fAllocatorBTClassLevel;
    }

    public final int IAgentService_getServiceVersion() {
        return 2;
    }

    /**
     * The agent property is read before any hot property exists, so a disabled agent returns early
     * with no properties registered and fHasStarted still false. The oracle factory is loaded
     * before that check either way.
     */
    public synchronized final void IAgentService_startService(IAgent agent, @SuppressWarnings("rawtypes") Map parameters) throws Exception {
        fAgent = agent;
        fConsecutiveProblems = fAgent.IAgent_getGuaranteedCounter();
        ITraceSupportFactory oracleSingleton = null;
        // Under OSGi the oracle factory is loaded by its short name, elsewhere by its full class
        // name.
        if (PlatformCheckUtil.getInstance().isOsgiEnvironment()) {
            oracleSingleton = agent.IAgent_getTracerAdministrator().
                    loadTraceSupportOSGi("AppMapOracleFactory", "");
        } else {
            oracleSingleton = agent.IAgent_getTracerAdministrator().
                    loadTraceSupport("com.dorratra.introscope.spec.server.appmap.impl.AppMapOracleFactory", "");
        }

        // Checked in the agent's properties; the enabling property is registered further down.
        if (!agent.IAgent_getIndexedProperties().getBooleanProperty(kAppMapEnablingProperty, false)) {
            agent.IAgent_getModuleFeedback().info(kAppMapServiceModule, "App Map Service is disabled.");
            return;
        }

        Object oracleCandidate = oracleSingleton.getTraceSupportInstance();
        // A null or wrongly typed instance leaves kOracle unset and returns before any property is
        // registered or fHasStarted is set.
        if (oracleCandidate != null && oracleCandidate instanceof IAppMapDecisionSupportBean) {
            kOracle = (IAppMapDecisionSupportBean) oracleCandidate;
        } else {
            agent.IAgent_getModuleFeedback().warn(kAppMapServiceModule, "App Map Service has not started");
            //AppMap will be disabled because the Oracler is not enabled
            return;
        }

        boolean isWebsphereCrossProcess = agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.websphere.crossjvm", false);
        boolean isAppMapForcedCrossProcess = agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.genericAppMapSupport.crossjvm", false);
        // Either the WebSphere or the generic cross-JVM flag turns cross-process support on.
        fIsCrossProcessSupportRequired = isAppMapForcedCrossProcess || isWebsphereCrossProcess;
        boolean runsOnOldConfig = getAgent().IAgent_getComponentTracer().isAgentOldMode();
        boolean hasDependencyMapPlugin = false;
        ExtensionAdministrator extensionAdministrator = agent.IAgent_getExtensionAdministrator();
        Assertion.wilyAssert(extensionAdministrator != null);
        // Scans service synch plugins for the map tracing entry point; null entries are skipped
        // and the scan stops at the first match.
        IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType("service synch");
        for (int i = 0; i < plugins.length; i++) {
            if (plugins[i] != null && plugins[i].IPlugin_getEntryPointClassName().equals(kDefaulWebServiceDependencyMapServiceEntryPoint)) {
                hasDependencyMapPlugin = true;
                break;
            }
        }
        // Replay is needed only when the agent is not in old mode and either cross-process support
        // is off or the plugin is present. Example: new mode, cross-JVM flag set, no plugin gives
        // false; new mode with both flags off gives true; old mode gives false whatever else
        // holds.
        fRequiresReplayedAtCrossProcessExit = !runsOnOldConfig && (!fIsCrossProcessSupportRequired || hasDependencyMapPlugin);
        // The null check makes property registration and the replay callback happen once, even if
        // startService runs again.
        if (fIsEnabledProperty == null) {
            fIsEnabledProperty = new DependencyMapEnabledConfigurationProperty(agent);
            fMetricsEnabledProperty = new MetricsEnabledConfigurationProperty(agent);
            fCatalystEnabledProperty = new CatalystIntegrationEnabledConfigurationProperty(agent);
            fIntermediateNodesEnabledProperty = new IntermediateNodesEnabledConfigurationProperty(agent);
            ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
            cm.add(fIsEnabledProperty, true);
            cm.add(fMetricsEnabledProperty, true);
            cm.add(fCatalystEnabledProperty, true);
            cm.add(fIntermediateNodesEnabledProperty, true);
            cm.add(new NumberOfConsecutiveErrorProperty(agent), true);
            cm.add(new DelayOnRestartProperty(agent), true);
            cm.add(new ShutdownOnMaxErrorsProperty(agent), true);
            cm.add(new TraceOwnersConfigurationProperty(kOwnersEnablingProperty, agent.IAgent_getModuleFeedback(), kAppMapServiceModule, agent.IAgent_getStringLocalizer(), agent), true);
            cm.add(new TraceLevelsConfigurationProperty(kLevelsEnablingProperty, agent.IAgent_getModuleFeedback(), kAppMapServiceModule, agent.IAgent_getStringLocalizer(), agent), true);

            // The callback is added only if the enabling property reads true at this point; later
            // changes to that property neither add nor remove it.
            if (fRequiresReplayedAtCrossProcessExit && isAppMapEnabled()) {
                addCrossProcessReplayCallback();
            }
        }
        agent.IAgent_getModuleFeedback().info(kAppMapServiceModule, "App Map Service has started");
        fHasStarted = true;
    }

    /**
     * Reacts to the enabling property. A true value with nothing registered adds all four
     * allocators; a false value with allocators registered removes them; any other combination
     * does nothing. Both acting branches tell the oracle to report environment information.
     */
    private void registerBlameStack() {
        //Enable the registering
        if (fIsEnabledProperty.isEnabled() && !fIsRegistered) {
            fAgent.IAgent_getModuleFeedback().info(kAppMapServiceModule, "App Map Stack has been enabled");
            for (int i = 0; i < fAllAllocators.length; i++) {
                fAgent.IAgent_getComponentTracer().addBlameStackAllocator(fAllAllocators[i]);
            }
            fIsRegistered = true;
            kOracle.reportEnvironmentInformation(true);
            return;
        }

        //Disable the the registered
        if (!fIsEnabledProperty.isEnabled() && fIsRegistered) {
            fAgent.IAgent_getModuleFeedback().info(kAppMapServiceModule, "App Map Stack has been disabled");
            ComponentTracer tracer = fAgent.IAgent_getComponentTracer();
            if (tracer != null) {
                try {
                    // fIsRegistered is cleared only after every removal succeeds; a Throwable, or
                    // a null tracer, leaves it true, so a later false value runs this branch
                    // again.
                    for (int i = 0; i < fAllAllocators.length; i++) {
                        fAgent.IAgent_getComponentTracer().removeBlameStackAllocator(fAllAllocators[i]);
                    }
                    fIsRegistered = false;
                } catch (Throwable e) {
                }
            }
            kOracle.reportEnvironmentInformation(true);
        }
    }

    private void addCrossProcessReplayCallback() {
        getAgent().IAgent_getModuleFeedback().info(kAppMapServiceModule, "App Map Service is adding the callback for replying in cross process");
        // Each time the shared data asks for optional parameters, app names are replayed into it.
        SharedCrossProcessData.addCrossProcessDataCallback(new SharedCrossProcessData.ICrossProcessDataCallBack() {
            public void prepareOptionalParameters(SharedCrossProcessData data) {
                AppMapReplayer.replayAppNamesCrossProcess(fAgent, data);
            }
        });
    }

    /**
     * Inner rather than static because set calls the service instance's registerBlameStack, which
     * walks that instance's fAllAllocators.
     */
    private final class DependencyMapEnabledConfigurationProperty extends BooleanConfigurationProperty {

        boolean value;

        private DependencyMapEnabledConfigurationProperty(IAgent agent) {
            super(kAppMapEnablingProperty, false,
                    agent.IAgent_getModuleFeedback(),
                    kAppMapServiceModule,
                    agent.IAgent_getStringLocalizer());
        }

        public boolean isEnabled() {
            return value;
        }

        /**
         * Stores the value before registerBlameStack reads it back through isEnabled; the cast
         * expects a Boolean.
         */
        public void set(Object newValue) {
            value = (Boolean) newValue;
            registerBlameStack();
        }
    }

    /**
     * Reads the property created in startService, so it depends on the properties having been
     * registered.
     */
    public static boolean isAppMapEnabled() {
        return fIsEnabledProperty.isEnabled();
    }

    public static IAppMapDecisionSupportBean getOracleInstance() {
        return kOracle;
    }

    public static IAgent getAgent() {
        return fAgent;
    }

    /**
     * Maps configuration strings to a stack type: "Class" or "MethodClass" picks the level. Only
     * "BusinessTransactionComponent" picks the BT owner; any other owner, null included, gives the
     * App variant. Example: ("Class", "Application") returns kStackTypeClassApp, while ("Method",
     * "Application") returns null.
     */
    public static IStackType getStackType(String hierarchyLevelString, String ownerTypeString) {
        if (kClassStackTypeString.equals(hierarchyLevelString)) {
            if (kOwnerTypeBTString.equals(ownerTypeString)) {
                return kStackTypeClassBT;
            } else {
                return kStackTypeClassApp;
            }
        } else if (kClassMethodStackTypeString.equals(hierarchyLevelString)) {
            if (kOwnerTypeBTString.equals(ownerTypeString)) {
                return kStackTypeClassMethodBT;
            } else {
                return kStackTypeClassMethodApp;
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    public static IAppMapStack getStack(IStackType type) {
        if (type == kStackTypeClassMethodApp) {
            return (IAppMapStack) fAllocatorClassMethodLevel.allocateBlameStack(null);
        } else if (type == kStackTypeClassMethodBT) {
            return (IAppMapStack) fAllocatorBTClassMethodLevel.allocateBlameStack(null);
        } else if (type == kStackTypeClassApp) {
            return (IAppMapStack) fAllocatorClassLevel.allocateBlameStack(null);
        } else if (type == kStackTypeClassBT) {
            return (IAppMapStack) fAllocatorBTClassLevel.allocateBlameStack(null);
        } else {
            return null;
        }
    }

    public static boolean hasStarted() {
        return fHasStarted;
    }

    private static final class MetricsEnabledConfigurationProperty extends BooleanConfigurationProperty {

        volatile boolean value;

        private MetricsEnabledConfigurationProperty(IAgent agent) {
            super(kMetricsEnablingProperty, false,
                    agent.IAgent_getModuleFeedback(),
                    kAppMapServiceModule,
                    agent.IAgent_getStringLocalizer());
        }

        public final boolean isEnabled() {
            return value;
        }

        /**
         * Only stores the value; areMetricsEnabled polls it, and no registration change follows.
         */
        public void set(Object newValue) {
            value = (Boolean) newValue;
        }
    }

    private static final class CatalystIntegrationEnabledConfigurationProperty extends BooleanConfigurationProperty {

        volatile boolean value;

        private CatalystIntegrationEnabledConfigurationProperty(IAgent agent) {
            super(kCatalystEnablingProperty, false,
                    agent.IAgent_getModuleFeedback(),
                    kAppMapServiceModule,
                    agent.IAgent_getStringLocalizer());
        }

        public final boolean isEnabled() {
            return value;
        }

        public void set(Object newValue) {
            value = (Boolean) newValue;
        }
    }

    private static final class IntermediateNodesEnabledConfigurationProperty extends BooleanConfigurationProperty {

        volatile boolean value;

        private IntermediateNodesEnabledConfigurationProperty(IAgent agent) {
            super(kIntermediateNodesEnablingProperty, false,
                    agent.IAgent_getModuleFeedback(),
                    kAppMapServiceModule,
                    agent.IAgent_getStringLocalizer());
        }

        public final boolean isEnabled() {
            return value;
        }

        public void set(Object newValue) {
            value = (Boolean) newValue;
        }
    }

    /**
     * Its value is copied into fShutdownOnMaxErrors, which evaluateShutdown checks; the default is
     * true.
     */
    private final static class ShutdownOnMaxErrorsProperty extends BooleanConfigurationProperty {

        public static final boolean kDefaultValue = true;

        private ShutdownOnMaxErrorsProperty(IAgent agent) {
            super(kShutdownOnMaxErrorsProperty, kDefaultValue,
                    agent.IAgent_getModuleFeedback(),
                    kAppMapServiceModule,
                    agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            AppMapService.fShutdownOnMaxErrors = (Boolean) newValue;
        }
    }

    /**
     * Stores its value in fMaxConsecutiveErrors, which getMaxConsecutiveErrors returns.
     */
    private final static class NumberOfConsecutiveErrorProperty extends PositiveIntegerConfigurationProperty {

        public static final int kDefaultValue = kDefaultConsecutiveErrors;

        private NumberOfConsecutiveErrorProperty(IAgent agent) {
            super(kNumberOfConsecutiveErrorsProperty, kDefaultValue,
                    agent.IAgent_getModuleFeedback(),
                    kAppMapServiceModule,
                    agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            AppMapService.fMaxConsecutiveErrors = (Integer) newValue;
        }
    }

    /**
     * Sets the delay that evaluateShutdown passes to the heartbeat; a change affects only
     * schedules made after it.
     */
    private final static class DelayOnRestartProperty extends PositiveIntegerConfigurationProperty {

        public static final int kDefaultValue = kDelayOnRestartAppMap;

        private DelayOnRestartProperty(IAgent agent) {
            super(kRestartDelayOnMaxErrorsProperty, kDefaultValue,
                    agent.IAgent_getModuleFeedback(),
                    kAppMapServiceModule,
                    agent.IAgent_getStringLocalizer());
        }

        public void set(Object newValue) {
            AppMapService.fDelayOnRestartAppMap = (Integer) newValue;
        }
    }

    public static boolean areMetricsEnabled() {
        return fMetricsEnabledProperty.isEnabled();
    }

    public static boolean isCatalystIntegrationEnabled() {
        return fCatalystEnabledProperty.isEnabled();
    }

    public static boolean isIntermediateNodesEnabled() {
        return fIntermediateNodesEnabledProperty.isEnabled();
    }

    /**
     * Returns false for every owner when no set is configured, since an empty set is stored as
     * null. Example: with {"Application"} configured, "Application" gives true and
     * "BusinessTransactionComponent" gives false.
     */
    public static boolean isOwnerTypeEnabled(String owner) {
        if (fEnabledOwners != null && fEnabledOwners.contains(owner)) {
            return true;
        }
        return false;
    }

    public static boolean isLevelEnabled(String level) {
        if (fEnabledLevels != null && fEnabledLevels.contains(level)) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("rawtypes")
    final static class TraceOwnersConfigurationProperty extends StringSetConfigurationProperty {

        private final IAgent agent;

        private TraceOwnersConfigurationProperty(String name, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer, IAgent agent) {
            super(name, feedback, module, localizer);
            this.agent = agent;
        }

        public final void set(Object value) {
            Set cv = (Set) value;
            // Storing an empty set as null lets isOwnerTypeEnabled test a single condition.
            AppMapService.fEnabledOwners = (cv != null && cv.size() != 0) ? cv : null;
        }
    }

    @SuppressWarnings("rawtypes")
    final static class TraceLevelsConfigurationProperty extends StringSetConfigurationProperty {

        private final IAgent agent;

        private TraceLevelsConfigurationProperty(String name, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer, IAgent agent) {
            super(name, feedback, module, localizer);
            this.agent = agent;
        }

        public final void set(Object value) {
            Set cv = (Set) value;
            // Same rule as for owners: a null or empty set becomes null, which disables every
            // level.
            AppMapService.fEnabledLevels = (cv != null && cv.size() != 0) ? cv : null;
        }
    }

    public static boolean isCrossProcessSupportRequired() {
        return fIsCrossProcessSupportRequired;
    }

    public static int getMaxConsecutiveErrors() {
        return fMaxConsecutiveErrors;
    }

    /**
     * With shutdown enabled, this sets the enabling property to false, which removes the
     * allocators through registerBlameStack. It then adds a heartbeat behavior, passing
     * fDelayOnRestartAppMap as its delay, that sets the property back from the agent's
     * configuration and re-adds the allocators if that value is true. With shutdown disabled
     * nothing happens.
     */
    public static void evaluateShutdown() {
        if (fShutdownOnMaxErrors) {
            // Disable appmap
            fIsEnabledProperty.set(Boolean.FALSE);

            // Schedule appmap re-enable
            getAgent().IAgent_getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {
                public void ITimestampedRunnable_execute(long nowInMillis) {
                    boolean isSetInProperties = getAgent().
                            IAgent_getIndexedProperties().
                            getBooleanProperty(kAppMapEnablingProperty);
                    // Set the property / then trigger the restart
                    AppMapService.fIsEnabledProperty.set((isSetInProperties ? Boolean.TRUE : Boolean.FALSE));
                }
            }, "wait for app map resolution", true, fDelayOnRestartAppMap, false);
        }
    }

    /**
     * Counter taken from the agent in startService; null before that.
     */
    public static IGuaranteedCounter getConsecutiveProblems() {
        return AppMapService.fConsecutiveProblems;
    }

    /**
     * Fixed once in startService and not changed afterwards.
     */
    public static boolean isRequiresReplayedAtCrossProcessExit() {
        return fRequiresReplayedAtCrossProcessExit;
    }
}
