/*
 * Starts an agent with part 006's directives plus any extra ones, and checks three things: the
 * add-on's startup banner, that its logger writes into the agent log, and that the name mapping
 * loads with no agent set. startAgent is shared with the other part 007 tests.
 */
package com.dorratra.soaextension.tibcobw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.introscope.agent.AgentShim;

import java.lang.reflect.Constructor;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Part 007's services (with part 006's, which it depends on) as the agent starts them. */
class TibcoBWAddonTest {

    /**
     * log.debug (default false) and every system property with the prefix checked below are copied
     * into the profile, so -D options reach the agent; tibcobw006.pbd is always placed first,
     * ahead of the given directives.
     */
    static StandInAgent startAgent(String... moreDirectives) throws Exception {
        Properties profile = new Properties();
        profile.setProperty("log.debug", System.getProperty("log.debug", "false"));
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("com.dorratra.")) {
                profile.setProperty(key, System.getProperty(key));
            }
        }
        String[] directives = new String[moreDirectives.length + 1];
        directives[0] = "tibcobw006.pbd";
        System.arraycopy(moreDirectives, 0, directives, 1, moreDirectives.length);
        return StandInAgent.start(profile, directives);
    }

    @Test
    void bannerOfTheAddOn() throws Throwable {
        StandInAgent agent = startAgent();
        assertTrue(agent.getLog().contains("[INFO] [Agent] Started field pack Tibco Addon, version 2.0"), agent.report());
    }

    @Test
    void addOnLogsOnceItsServiceStarted() throws Exception {
        // infoLogging is set false before the agent starts; the assertion then shows an INFO line
        // still reaches the log once the service is up.
        TibcoBWUtils.infoLogging = false;
        StandInAgent agent = startAgent();
        TibcoBWUtils.getLogger().info("a job's line");
        assertTrue(agent.getLog().contains("[INFO] [TibcoBW] a job's line"), agent.report());
    }

    @Test
    void withNoAgentTheMappingStillLoads() throws Exception {
        // With the agent cleared, the helper is built through its declared no-argument
        // constructor, made accessible by reflection, to show its map loads without an agent.
        AgentShim.setAgent(null);
        Constructor<BWObfuscationHelper> helper = BWObfuscationHelper.class.getDeclaredConstructor();
        helper.setAccessible(true);
        assertEquals("startOfGroup", helper.newInstance().getMap().get("F_ActivityGroup_startOfGroup"));
    }
}
