/*
 * Starts hc2 agents with log.level.WMAgentExtension set in the profile and checks what WMUtils's
 * logger writes to the agent log. It then checks that a CallerTxnTraceId equal to the
 * transaction's own TxnTraceId is left out of its trace, while a different caller id is kept.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.soaextension.webmethods.util.WMUtils;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** The agent service, started from 003's service list as the agent starts. */
class WMAgentServiceTest {

    static StandInAgent start(String extensionLevel) throws Exception {
        Properties profile = WebMethodsStart.profile();
        profile.setProperty("log.level.WMAgentExtension", extensionLevel);
        return StandInAgent.start(profile, "webmethods.pbd");
    }

    @Test
    void logsTheVersionTakesTheLogLevelsAndDropsASelfReferencingCallerId() throws Throwable {
        // The flag is cleared before the start, so the DEBUG line checked below depends on the
        // level given to that start.
        WMUtils.fDebugLogging = false;
        final StandInAgent agent = start("DEBUG");
        WMUtils.getLogger().debug("after the start");
        assertTrue(agent.getLog().contains("[INFO] [WMAgentExtension] 1.0 (stand-in agent)"), agent.report());
        assertTrue(agent.getLog().contains("[DEBUG] [WMAgentExtension] after the start"), agent.report());

        // A second start at INFO governs WMUtils's logger from then on: the debug call adds
        // nothing, so the info line is the last in the new agent's log.
        StandInAgent quieter = start("INFO");
        WMUtils.getLogger().debug("dropped");
        WMUtils.getLogger().info("kept");
        assertEquals("[INFO] [WMAgentExtension] kept", quieter.getLog().get(quieter.getLog().size() - 1), quieter.report());

        // The first transaction names its own TxnTraceId as caller and the second names another
        // id; the traces are read in that order.
        quieter.frontend("Frontends|Apps|IS|URLs|Default", () -> {
            quieter.IAgent_getComponentTracer().getCrossProcessDataCache().addParamOut("CallerTxnTraceId",
                    quieter.IAgent_getComponentTracer().getCrossProcessDataCache().getStringParamOut("TxnTraceId"));
            return null;
        });
        quieter.frontend("Frontends|Apps|IS|URLs|Default", () -> {
            quieter.IAgent_getComponentTracer().getCrossProcessDataCache().addParamOut("CallerTxnTraceId", "TxnTrace-0");
            return null;
        });
        assertFalse(quieter.getTraces().get(0).getParameters().containsKey("CallerTxnTraceId"), quieter.report());
        assertEquals("TxnTrace-0", quieter.getTraces().get(1).getParameters().get("CallerTxnTraceId"), quieter.report());
    }
}
