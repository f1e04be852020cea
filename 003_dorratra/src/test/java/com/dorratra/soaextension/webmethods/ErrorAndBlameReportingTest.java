/*
 * Checks the error and blame reporting for two failing calls, each made through the agent so that
 * the body's exception comes back out. A failing ACL check must leave exactly one error snapshot
 * naming the service and the exception, and one Access Control error. A failing dispatch must be
 * the component current while it runs, with either blame stack. The end of the test shows where
 * the dispatch's error is counted: under the dispatch itself with the classic directives, and
 * under the enclosing Java service with webmethods.pbd.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;
import standin.ThreadState;

/** The generic error and blame tracers: ACL checks that throw, a blamed server component, exception counts. */
class ErrorAndBlameReportingTest {

    static final String kDispatch = "WebMethods|Server|Dispatch";

    /** Runs a dispatch that throws, and answers the component blamed while it ran. */
    static String failingDispatch(StandInAgent agent) throws Throwable {
        // The array lets the lambda hand back the component it reads.
        final String[] blamed = new String[1];
        // assertThrows requires the body's IllegalStateException to pass out of the agent's
        // invoke.
        assertThrows(IllegalStateException.class, () -> agent.invoke("webmethods.server.Dispatch", "run", "()V", null,
                new Object[0], () -> {
                    // The component is read inside the body, while the dispatch is still running.
                    blamed[0] = ThreadState.get().getCurrentComponent();
                    throw new IllegalStateException("no route");
                }));
        return blamed[0];
    }

    static void failingAclCheck(StandInAgent agent) throws Throwable {
        // The call's arguments are the user "guest" and the service "orders:cancel"; the expected
        // snapshot names only the service.
        assertThrows(SecurityException.class, () -> agent.invoke("webmethods.service.ACL", "check",
                WebMethodsStart.kCheck, null, new Object[] {"guest", "orders:cancel"}, () -> {
                    throw new SecurityException("no user");
                }));
    }

    @Test
    void errorsAreCountedAndComponentsBlamedOnBothBlameStacks() throws Throwable {
        // The snapshot text is the metric path, the service, then the exception class and message,
        // each part separated by ": ".
        String snapshot = "WebMethods|Access Control: orders:cancel: java.lang.SecurityException: no user";
        for (String directives : new String[] {"webmethods-classic.pbd", "webmethods.pbd"}) {
            final StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), directives);
            failingAclCheck(agent);
            // The whole snapshot list must be this one entry.
            assertEquals("[" + snapshot + "]", agent.getErrorSnapshots().toString(), directives);
            assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory()
                    .getValue("WebMethods|Access Control:Errors Per Interval"), agent.report());
            assertEquals(kDispatch, failingDispatch(agent), directives);
        }
        // classic: the dispatch's exceptions count under it; hc2: under the component it runs in
        StandInAgent classic = StandInAgent.start(WebMethodsStart.profile(), "webmethods-classic.pbd");
        failingDispatch(classic);
        // With the classic directives, the dispatch's own error counter must read 1.
        assertEquals(Long.valueOf(1), classic.IAgent_getDataAccumulatorFactory().getValue(kDispatch + ":Errors Per Interval"));
        final StandInAgent hc2 = StandInAgent.start(WebMethodsStart.profile(), "webmethods.pbd");
        // The dispatch runs inside Java service orders.util:route, so with webmethods.pbd its
        // error is counted under "Java Services|orders.util|route".
        WebMethodsStart.service(hc2, "Java", "orders.util:route", () -> failingDispatch(hc2));
        assertEquals(Long.valueOf(1), hc2.IAgent_getDataAccumulatorFactory()
                .getValue("WebMethods|Java Services|orders.util|route:Errors Per Interval"), hc2.report());
    }
}
