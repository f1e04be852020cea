package com.dorratra.introscope.appmap.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** The map service starts through 004's service list and follows its enabling property. */
class AppMapServiceTest {

    @Test
    void enabledServiceRegistersFourStacksUntilTurnedOff() throws Exception {
        StandInAgent agent = StandInAgent.start(AppMapStart.profile(), "appmap.pbd");

        assertTrue(agent.getLog().contains("[INFO] [AppMapService] App Map Service has started"), agent.report());
        assertTrue(agent.getLog().contains("[INFO] [AppMapService] App Map Stack has been enabled"));
        assertEquals(4, agent.IAgent_getComponentTracer().getBlameStackAllocators().size());
        assertTrue(AppMapService.isOwnerTypeEnabled("BusinessTransactionComponent"));
        assertEquals(3, AppMapService.getMaxConsecutiveErrors());

        agent.IAgent_getConfigurationManager().setProperty("introscope.agent.appmap.enabled", "false");
        assertEquals(0, agent.IAgent_getComponentTracer().getBlameStackAllocators().size());
        assertTrue(agent.getLog().contains("[INFO] [AppMapService] App Map Stack has been disabled"));
    }
}
