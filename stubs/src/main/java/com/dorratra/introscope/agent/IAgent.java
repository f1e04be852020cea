/* Plain stand-in of the APM agent's API (not the agent's code): what the extensions call on the agent. */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.TracerAdministrator;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;

public interface IAgent {

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    ConfigurationManager IAgent_getConfigurationManager();

    Module IAgent_getModule();

    IStringLocalizer IAgent_getStringLocalizer();

    DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

    ComponentTracer IAgent_getComponentTracer();

    IndexedProperties IAgent_getIndexedProperties();

    /** Where the agent's profile was read from. */
    IResource IAgent_getConfigurationResource();

    IntervalHeartbeat IAgent_getCommonHeartbeat();

    IExecutionQueue IAgent_getSharedAsyncQueue();

    /** A new counter, starting at 0. */
    IGuaranteedCounter IAgent_getGuaranteedCounter();

    void IAgent_safeReportError(String message, Throwable t);

    /** Registers a listener for every finished transaction trace. */
    void addEventListener(IEventListener listener);

    /** Checks that the agent runs the blame stack the tracers need, and gives its administrator. */
    BlameStackFeatureAdministrator getBlameStackFeatureAdministrator();

    void addTransactionTraceEventPostProcessor(IEventListener listener);

    TracerAdministrator IAgent_getTracerAdministrator();

    ExtensionAdministrator IAgent_getExtensionAdministrator();

    IntervalHeartbeat IAgent_getConfigHeartbeat();

    IsengardServerConnectionManager IAgent_getIsengardServerConnection();

    EnvironmentAdministrator IAgent_getEnvironmentAdministrator();

    /** Host, process and agent name. */
    String[] IAgent_getHostProcessAgentTriplet();

    boolean IAgent_isIsengardEnabled();

    void IAgent_addNameChangeListener(INameChangeListener listener);

    void IAgent_addNegotiatedNameChangeListener(INameChangeListener listener);
}
