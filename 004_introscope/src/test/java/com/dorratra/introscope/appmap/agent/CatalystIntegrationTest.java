package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** With catalyst integration on, the database callback of the map runs at the end of each backend call. */
class CatalystIntegrationTest {

    @Test
    void directiveWithoutNodeTypeDoesNotFailTheCall() throws Throwable {
        Properties profile = AppMapStart.profile();
        profile.setProperty("introscope.agent.appmap.catalystIntegration.enabled", "true");
        StandInAgent agent = StandInAgent.start(profile, "appmap.pbd", "appmap-nonodetype.pbd");
        assertDoesNotThrow(() -> AppMapStart.servletWithQuery(agent, "/orders"), agent.report());
    }
}
