/*
 * Checks how the agent, loaded with tibcobw006.pbd and servlet.pbd, depends on a BW engine
 * starting. The banner and the heartbeat behaviors appear only after Engine.start. The agent name
 * is built from engine properties that are read on heartbeat ticks. The logger and the helper's
 * mapping work before any agent is set. noEngineYet runs before each test and clears the static
 * isTibcoEnv flag and Engine.props, so one test's engine never carries into the next.
 */
package com.dorratra.soaextension.tibcobw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.soaextension.tibcobw.bootstrap.BootstrapTracer;
import com.dorratra.soaextension.tibcobw.util.BWObfuscationHelper;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.tibco.pe.core.Engine;

import java.lang.reflect.Constructor;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Part 006's services through tibcobw006.pbd and its service list, as the agent starts them. */
class TibcoBWServicesTest {

    static final String kRelease = "[INFO] [TibcoBW] 1.0 (stand-in agent)";

    private static StandInAgent startAgent() throws Exception {
        Properties profile = new Properties();
        // Empty profile, so all settings keep their defaults; each call makes a fresh agent.
        return StandInAgent.start(profile, "tibcobw006.pbd", "servlet.pbd");
    }

    /** The engine starts with the given properties (name=value); its start is the first BW method run. */
    static void startEngine(StandInAgent agent, String... properties) throws Throwable {
        Engine.props = new Engine.EngineProperties();
        for (String property : properties) {
            // Properties go onto the static Engine.props before the start is traced, so they are
            // present from the engine's first call.
            Engine.props.setProperty(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        agent.call("com.tibco.pe.core.Engine", "start", "()V", null, null, null);
    }

    @BeforeEach
    void noEngineYet() {
        // Both are static and would otherwise keep the previous test's engine state.
        BootstrapTracer.isTibcoEnv = false;
        Engine.props = null;
    }

    @Test
    void bannerOnlyInATibcoEngine() throws Throwable {
        StandInAgent outside = startAgent();
        // A servlet call with no engine start must neither log the banner nor add any heartbeat
        // behavior, even after a 3000 tick.
        outside.call("org.example.HelloServlet", "service", "()V", null, null, null);
        outside.tick(3000);
        assertFalse(outside.getLog().contains(kRelease), outside.report());
        assertTrue(outside.IAgent_getCommonHeartbeat().getBehaviors().isEmpty(), outside.report());

        StandInAgent engine = startAgent();
        startEngine(engine, "tibco.domain=D", "name=N");
        assertTrue(engine.getLog().contains(kRelease), engine.report());
    }

    @Test
    void agentIsNamedFromTheEngine() throws Throwable {
        StandInAgent agent = startAgent();
        // Started while Engine.props is still null, so the first tick leaves the default name
        // Agent.
        agent.call("com.tibco.pe.core.Engine", "start", "()V", null, null, null);
        agent.tick(3000);
        assertEquals("Agent", agent.getAgentName());
        Engine.props = new Engine.EngineProperties();
        Engine.props.setProperty("tibco.domain", "D");
        Engine.props.setProperty("name", "N");
        Engine.props.setProperty("tibco.deployment", "P");
        // Properties set after the start are picked up on the next tick: domain D and name N give
        // D_N, and the deployment P is not used while name is present. By the following tick the
        // namer behavior is gone.
        agent.tick(3000);
        assertEquals("D_N", agent.getAgentName());
        agent.tick(3000);
        assertFalse(agent.IAgent_getCommonHeartbeat().getBehaviors().contains("BW Agent Namer"), agent.report());

        StandInAgent deployed = startAgent();
        // With no name property, the deployment takes its place: D and P give D_P.
        startEngine(deployed, "tibco.domain=D", "tibco.deployment=P");
        deployed.tick(3000);
        assertEquals("D_P", deployed.getAgentName());
    }

    @Test
    void beforeTheAgentStartsLogLinesAreDroppedAndTheMappingStillLoads() throws Exception {
        // With no agent set, the log line has nowhere to go; the test only needs the call not to
        // throw.
        AgentShim.setAgent(null);
        TibcoBWUtils.getLogger().info("no agent yet");
        // The constructor is opened by reflection, and the new helper's map must still give
        // startOfGroup for its key.
        Constructor<BWObfuscationHelper> helper = BWObfuscationHelper.class.getDeclaredConstructor();
        helper.setAccessible(true);
        assertEquals("startOfGroup", helper.newInstance().getMap().get("F_ActivityGroup_startOfGroup"));
    }
}
