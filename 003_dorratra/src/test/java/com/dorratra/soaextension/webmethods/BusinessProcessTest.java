/*
 * Runs BusinessProcessStart's jobs against the directives files and checks the metrics, trace
 * components, error snapshots and correlation ids they leave. The helper value() fetches one
 * metric and fails with the full report when it is absent. Timing and counter tests cover every
 * runtime version with both blame stacks. Correlation tests use the 7.x directives, and one of
 * them also uses the 8.0 classic directives.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.prt.event.TransitionEvent;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.junit.jupiter.api.Test;

import webmethods.prt.StepDispatcherAgent.ModelIdentifier;

/**
 * Business-process metrics and process-runtime correlation through the start, with each blame stack and
 * process runtime (7.x, 8.0, 8.2) the directives are written for.
 */
class BusinessProcessTest {

    /**
     * BusinessProcessStart takes the runtime version from "80" or "82" in the name, otherwise 7,
     * so this list gives three versions, each with both blame stacks.
     */
    static final String[] kAll = {"webmethods.pbd", "webmethods-classic.pbd", "webmethods80.pbd",
            "webmethods80-classic.pbd", "webmethods82.pbd", "webmethods82-classic.pbd"};
    /**
     * As the expected names show, model "orders/Fulfil" at version "1" is named "orders.Fulfil_1":
     * the slash becomes a dot and the version follows an underscore.
     */
    static final String kFulfil = "WebMethods|Business Processes|orders.Fulfil_1";
    static final String kRefund = "WebMethods|Business Processes|orders.Refund_1";

    static long value(BusinessProcessStart runtime, String metric) {
        // Returns the accumulator's value, or null when the metric was never recorded; the
        // assertion turns that null into a failure carrying the report.
        Long value = runtime.fAgent.IAgent_getDataAccumulatorFactory().getValue(metric);
        assertNotNull(value, metric + " missing in\n" + runtime.fAgent.report());
        return value.longValue();
    }

    @Test
    void aModelWithASubProcessGivesOneProcessResponseAndEachStepItsOwnTime() throws Throwable {
        for (String directives : kAll) {
            // This first agent runs the process once and is then dropped; only the second agent's
            // metrics are checked.
            BusinessProcessStart.start(directives).process();
            BusinessProcessStart runtime = BusinessProcessStart.start(directives);
            runtime.process();
            String report = directives + "\n" + runtime.fAgent.report();
            long process = value(runtime, kFulfil + ":Average Response Time (ms)");
            long s1 = value(runtime, kFulfil + "|S1:Average Response Time (ms)");
            long s2 = value(runtime, kFulfil + "|S2:Average Response Time (ms)");
            assertEquals(1, value(runtime, kFulfil + ":Responses Per Interval"), report);
            // S1 sleeps 30 ms. S2 spans PRESUB_S2, the caller's 60 ms sleep and S2_End, so it
            // takes at least 60 ms. The process covers both steps, so it takes at least 30 + 60 =
            // 90 ms and longer than S2.
            assertTrue(30 <= s1 && s1 < s2 && 60 <= s2 && s2 < process && 90 <= process, report);
            for (String step : new String[] {"|S1", "|S2"}) {
                assertEquals(1, value(runtime, kFulfil + step + ":Responses Per Interval"), report);
                // S2 starts on one thread and ends on another, yet neither step may be left
                // counted as running.
                assertEquals(0, value(runtime, kFulfil + step + ":Concurrent Invocations"), report);
            }
            // The first trace component must carry the process name as its only parameter.
            assertTrue(runtime.fAgent.getTraceComponents().get(0).getParameters().toString()
                    .equals("{BusinessProcess=orders.Fulfil_1}"), report);
        }
    }

    @Test
    void aFailedRequestCountsOneErrorAndEachStatusChangeItsCounter() throws Throwable {
        for (String directives : kAll) {
            BusinessProcessStart runtime = BusinessProcessStart.start(directives);
            runtime.fail();
            String report = directives + "\n" + runtime.fAgent.report();
            for (String metric : new String[] {":Errors Per Interval", "|S1:Errors Per Interval",
                    "|S1|orders|refund:Errors Per Interval", ":Suspends Per Interval", ":Resumes Per Interval",
                    ":Restarts Per Interval", ":Cancels Per Interval"}) {
                // There must be one error each at the process, at step S1 and at S1's service
                // "orders:refund" (split into orders|refund), plus one count for each of the four
                // status changes that fail() makes.
                assertEquals(1, value(runtime, kRefund + metric), report);
            }
            // The three error counters come from one failure, so only one error snapshot may
            // exist.
            assertEquals(1, runtime.fAgent.getErrorSnapshots().size(), report);
        }
    }

    @Test
    void aDollarInTheModelIdIsKeptInTheProcessMetricNames() throws Throwable {
        for (String directives : kAll) {
            BusinessProcessStart runtime = BusinessProcessStart.start(directives);
            // The '$' survives into the name, while the slash still becomes a dot.
            runtime.fail(new ModelIdentifier("orders/Re$fund", "1"));
            String report = directives + "\n" + runtime.fAgent.report();
            for (String metric : new String[] {":Errors Per Interval", "|S1:Errors Per Interval",
                    "|S1|orders|refund:Errors Per Interval", ":Cancels Per Interval"}) {
                assertEquals(1, value(runtime, "WebMethods|Business Processes|orders.Re$fund_1" + metric), report);
            }
        }
    }

    @Test
    void aTransitionWithTheCorrelationIdOnItsPipeCarriesItOn() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            final BusinessProcessStart runtime = BusinessProcessStart.start(directives);
            final IData pipe = IDataFactory.create();
            // The id lies directly on the transition's pipe; events() instead nests it under
            // "Pipeline".
            ValuesEmulator.put(pipe, "CorID", "sender:7");
            final String[] id = new String[1];
            BusinessProcessStart.onThread(() -> runtime.invoke("webmethods.server.ThreadPool", "runTask", null, () -> {
                runtime.startProcess(new ModelIdentifier("orders/Notify", "1"), new TransitionEvent(pipe));
                // The id the task's thread holds after the process starts must be the id from the
                // pipe.
                return id[0] = runtime.correlationId();
            }));
            assertEquals("sender:7", id[0], directives);
        }
    }

    @Test
    void eventsCarryTheCorrelationIdToAnotherThreadAndAPooledTaskStartsWithoutIt() throws Throwable {
        // Task order: first published document, second published document, bizdoc, transition, and
        // a last task with no event.
        String[] ids = BusinessProcessStart.start("webmethods.pbd").events();
        // The id is "transaction:count". With webmethods.pbd, publish gets count 1 and
        // publishMultiple gets count 2. The bizdoc and the transition carrying the bizdoc's id
        // show count 2, and a pooled task with no event must start with no id.
        String sender = ids[0].substring(0, ids[0].indexOf(':'));
        assertEquals(sender + ":1", ids[0]);
        assertEquals(sender + ":2", ids[1]);
        assertEquals(sender + ":2", ids[2]);
        assertEquals(sender + ":2", ids[3]);
        assertNull(ids[4]);

        ids = BusinessProcessStart.start("webmethods-classic.pbd").events();
        // With the classic directives, the published documents bring no id. The bizdoc does bring
        // one, and the transition repeats it.
        assertNull(ids[0]);
        assertNotNull(ids[2]);
        assertEquals(ids[2], ids[3]);
        assertNull(ids[4]);
    }

    @Test
    void aSubProcessItsReturnAndACallbackCarryTheCallersCorrelationId() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            // The sub-process start is the caller's first outgoing call (count 1), and its return
            // hands back the request's CorID, so it matches. queueTask is the second outgoing
            // call, so the callback gets count 2.
            String[] ids = BusinessProcessStart.start(directives).subprocess();
            assertNotNull(ids[0], directives);
            String caller = ids[0].substring(0, ids[0].indexOf(':'));
            assertEquals(caller + ":1", ids[0], directives);
            assertEquals(caller + ":1", ids[1], directives);
            assertEquals(caller + ":2", ids[2], directives);
        }
    }

    /**
     * A completed run leaves nothing of its pipeline map on the thread: a step of a resumed instance that later
     * runs there with a new pipeline is timed from its own start, not from the finished run's sub-process start.
     */
    @Test
    void aStepAfterACompletedRunIsTimedFromItsOwnStart() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd",
                "webmethods80-classic.pbd"}) {
            final BusinessProcessStart runtime = BusinessProcessStart.start(directives);
            final ModelIdentifier model = new ModelIdentifier("orders/Fulfil", "1");
            BusinessProcessStart.onThread(() -> {
                runtime.startProcess(model, null);
                IData out = runtime.step(model, "S1", IDataFactory.create(), "PRESUB_S2", "orders:reserve", 0, false);
                out = runtime.step(model, "PRESUB_S2", out, "S2_Start", "orders:prepare", 0, false);
                // The sleep makes the first S2, from PRESUB_S2 to S2_End, last at least 150 ms.
                // The later S2 sleeps 10 ms.
                Thread.sleep(150);
                runtime.step(model, "S2_End", out, "End", "orders:ship", 0, true);
                return runtime.step(model, "S2", IDataFactory.create(), "End", "orders:ship", 10, false);
            });
            // Two S2 responses are expected: the completed run's S2 and the separate S2 step.
            assertEquals(2, value(runtime, kFulfil + "|S2:Responses Per Interval"), runtime.fAgent.report());
            // Timed from its own start, the second S2 gives an average near (150 + 10) / 2 = 80.
            // Timed from the old sub-process start, it would give at least 160, pushing the
            // average to 155 or more.
            assertTrue(value(runtime, kFulfil + "|S2:Average Response Time (ms)") < 120, runtime.fAgent.report());
        }
    }
}
