/*
 * Checks how a failing service and an ACL check become error metrics and error snapshots under the
 * two directive sets. failingPayment runs a throwing orders:pay flow service inside the Default
 * front end and expects the exception back. Each test then reads only what the agent recorded.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** The rules the error reporting rests on: messages, the snapshot switch, and what an ACL answer means. */
class ErrorRulesTest {

    static final String kPay = "WebMethods|Flow Services|orders|pay";

    /**
     * Any throwable can be passed. assertThrows matches on the runtime class of failure, so the
     * exception must reach the caller as that class. The front end around the call makes the error
     * happen inside a transaction.
     */
    static void failingPayment(final StandInAgent agent, final Throwable failure) throws Throwable {
        agent.frontend("Frontends|Apps|IS|URLs|Default", () -> assertThrows(failure.getClass(),
                () -> WebMethodsStart.service(agent, "Flow", "orders:pay", () -> { throw failure; })));
    }

    @Test
    void aClassicServiceErrorIsNamedAfterItsComponentWithoutMessageAndCountedWithSnapshotsOff() throws Throwable {
        StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), "webmethods-classic.pbd");
        failingPayment(agent, new IllegalStateException());
        // With no message, the snapshot text is the component name, then the component name again
        // with the fixed suffix. The list must hold this one snapshot and nothing else.
        assertEquals("[" + kPay + ": " + kPay + "::Error Occured]", agent.getErrorSnapshots().toString());

        Properties profile = WebMethodsStart.profile();
        // The profile is a fresh copy, so turning snapshots off affects only the second agent.
        profile.setProperty("introscope.agent.errorsnapshots.enable", "false");
        StandInAgent quiet = StandInAgent.start(profile, "webmethods-classic.pbd");
        failingPayment(quiet, new IllegalStateException("order rejected"));
        // Even with snapshots off, the error is counted once on the service. The Default front end
        // gets no error count.
        assertEquals(Long.valueOf(1), quiet.IAgent_getDataAccumulatorFactory().getValue(kPay + ":Errors Per Interval"));
        assertNull(quiet.IAgent_getDataAccumulatorFactory().getValue("Frontends|Apps|IS|URLs|Default:Errors Per Interval"),
                quiet.report());
        assertEquals(0, quiet.getErrorSnapshots().size());
    }

    @Test
    void anAclCheckAnsweringTrueOrNothingReportsNoError() throws Throwable {
        // Each directive set must treat an ACL answer of true as no denial. It must do the same
        // for the direct call, which passes null as the return value.
        for (String directives : new String[] {"webmethods-classic.pbd", "webmethods.pbd"}) {
            StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), directives);
            WebMethodsStart.aclCheck(agent, "admin", "orders:cancel", true);
            agent.call("webmethods.service.ACL", "check", WebMethodsStart.kCheck, null,
                    new Object[] {"admin", "orders:cancel"}, null);
            assertNull(agent.IAgent_getDataAccumulatorFactory().getValue("WebMethods|Access Control:Errors Per Interval"),
                    agent.report());
            assertEquals(0, agent.getErrorSnapshots().size(), directives);
        }
    }
}
