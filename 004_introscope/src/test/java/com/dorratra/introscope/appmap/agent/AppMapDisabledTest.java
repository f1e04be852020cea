package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** A profile that leaves the map disabled starts nothing and sends nothing. */
class AppMapDisabledTest {

    @Test
    void disabledProfileStartsNothing() throws Throwable {
        Properties profile = AppMapStart.profile();
        profile.setProperty("introscope.agent.appmap.enabled", "false");
        StandInAgent agent = StandInAgent.start(profile, "appmap.pbd");
        AppMapStart.servletWithQuery(agent, "/orders");
        agent.tick(60000);

        assertTrue(agent.getLog().contains("[INFO] [AppMapService] App Map Service is disabled."), agent.report());
        assertFalse(AppMapService.hasStarted());
        assertEquals(0, agent.IAgent_getComponentTracer().getBlameStackAllocators().size());
        assertEquals(0, DependencyMapTest.edges(agent, "Class").size());
    }
}
