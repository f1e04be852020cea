/* Plain stand-in of the APM agent's API (not the agent's code): what the extensions call on the agent. */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

public interface IAgent {

    IModuleFeedbackChannel IAgent_getModuleFeedback();

    ConfigurationManager IAgent_getConfigurationManager();

    Module IAgent_getModule();

    IStringLocalizer IAgent_getStringLocalizer();

    DataAccumulatorFactory IAgent_getDataAccumulatorFactory();

    IndexedProperties IAgent_getIndexedProperties();

    /** The profile the agent was started with. */
    IResource IAgent_getConfigurationResource();

    IntervalHeartbeat IAgent_getCommonHeartbeat();

    EnvironmentAdministrator IAgent_getEnvironmentAdministrator();

    ComponentTracer IAgent_getComponentTracer();

    BlameStackFeatureAdministrator getBlameStackFeatureAdministrator();
}
