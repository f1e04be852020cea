/*
 * Drives TradingNetworks.receive, recognize and log under both directive files, classic and hc2,
 * each time on a freshly started agent, and checks the metrics, trace parameters and error
 * snapshots that agent records. The first test routes two documents inside a front end: one whose
 * synchronous service fails, then one whose service runs asynchronously. The second test runs its
 * calls on a thread of its own, and the third puts a dollar sign in a document type and a rule
 * name. The helpers document and traceParameters give a receipt time 250 ms back and the trace
 * parameters for whichever file ran.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;
import standin.ThreadState;

/** Trading Networks: document types and rules, response times, task counts, activity log errors, CorID into routed services. */
class TradingNetworksTest {

    static final String kTN = "WebMethods|Trading Networks|";
    static final String kRule = kTN + "Processing Rules|Route POs";
    static final String kTasks = kTN + "Service Execution Tasks:";

    /**
     * The receipt time lies 250 ms in the past, so response times measured from receipt come out
     * at 250 ms or more, as the two Average Response Time checks below expect.
     */
    static TradingNetworks.BizDocEnvelope document(String id) {
        return new TradingNetworks.BizDocEnvelope(id, "OAG:ProcessPO", System.currentTimeMillis() - 250);
    }

    /** The trace parameters of the rule's service: hc2 gives them for the call, classic adds them to the transaction. */
    static Map<String, Object> traceParameters(StandInAgent agent, String directives) {
        // Only the exact name webmethods.pbd reads the first trace component; any other name is
        // treated as classic and reads the first transaction trace.
        return directives.equals("webmethods.pbd") ? agent.getTraceComponents().get(0).getParameters()
                : agent.getTraces().get(0).getParameters();
    }

    @Test
    void aDocumentMatchingARuleGivesItsTypeRuleTimesTaskCountsAndErrorsOnBothBlameStacks() throws Throwable {
        // Each file gets its own agent, and metrics are read from that agent, so the counts below
        // hold per file.
        for (final String directives : new String[] {"webmethods-classic.pbd", "webmethods.pbd"}) {
            final StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), directives);
            // The first receive's service throws, but TradingNetworks.run catches the exception,
            // logs an error entry and returns null, so the lambda goes on to the second,
            // asynchronous receive. Its body answers two values seen on the service thread: the
            // correlation id in the cross-process cache and the CorID in the routed service's
            // pipeline.
            final Object[] routed = (Object[]) agent.frontend(DispatcherAndJmsCorrelationTest.kFrontend, () -> {
                TradingNetworks.receive(agent, document("doc-1"), "Route POs", "orders.tn:processPO", false, () -> {
                    throw new IllegalStateException("PO 17 rejected");
                });
                return TradingNetworks.receive(agent, document("doc-2"), "Route POs", "orders.tn:processPO", true,
                        () -> new Object[] {ComponentTracer.staticGetCrossProcessDataCache().getCorrelationID(),
                                ValuesEmulator.get((IData) ThreadState.get().currentInvocation().getInvocationParameterAsObject(0),
                                        "CorID")});
            });
            String id = DispatcherAndJmsCorrelationTest.currentId();
            // Both values must equal the id that DispatcherAndJmsCorrelationTest.currentId answers
            // on the test thread, so the id has reached the service thread and the pipeline.
            assertEquals(id, routed[0], directives);
            assertEquals(id, routed[1], directives);

            DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
            String report = agent.report();
            // The document type OAG:ProcessPO appears with its colon written as an underscore, and
            // both documents count.
            assertEquals(Long.valueOf(2), metrics.getValue(kTN + "Document Types|OAG_ProcessPO:Documents Recognized Per Interval"), report);
            assertEquals(Long.valueOf(2), metrics.getValue(kRule + ":Responses Per Interval"), report);
            // the activity log's error; on hc2 the rule also hears its service's error
            assertEquals(Long.valueOf(directives.equals("webmethods.pbd") ? 2 : 1), metrics.getValue(kRule + ":Errors Per Interval"),
                    report);
            // The parent Processing Rules node counts one error on both files, although the
            // per-rule count differs between them.
            assertEquals(Long.valueOf(1), metrics.getValue(kTN + "Processing Rules:Errors Per Interval"), report);
            assertEquals(Long.valueOf(2), metrics.getValue(kTN + "Receive:Responses Per Interval"), report);
            // the asynchronous run is not rolled up into the parent
            assertEquals(Long.valueOf(1), metrics.getValue("WebMethods|Trading Networks:Responses Per Interval"), report);
            // Only the asynchronous receive goes through queue and makes a task; the synchronous
            // one makes none.
            assertEquals(Long.valueOf(1), metrics.getValue(kTasks + "New Tasks Per Interval"), report);
            assertEquals(Long.valueOf(1), metrics.getValue(kTasks + "Tasks Completed  Per Interval"), report);
            assertEquals(Long.valueOf(1), metrics.getValue(kTN + "Service Threads:Responses Per Interval"), report);
            // measured from the document's receipt
            assertTrue(metrics.getValue(kTasks + "Average Response Time (ms)") >= 250, report);
            assertTrue(metrics.getValue(kTN + "Asynchronous Services:Average Response Time (ms)") >= 250, report);
            Map<String, Object> parameters = traceParameters(agent, directives);
            // DocumentType is the envelope's simple class name, while DocumentName is the type
            // from get(1) with its colon replaced.
            assertEquals("BizDocEnvelope", parameters.get("DocumentType"), report);
            assertEquals("OAG_ProcessPO", parameters.get("DocumentName"));
            assertEquals("Route POs", parameters.get("ProcRule"));
        }
    }

    @Test
    void errorEntriesCountOnceCollectionIsOnAndRecognitionErrorsUnderRecognition() throws Throwable {
        for (final String directives : new String[] {"webmethods-classic.pbd", "webmethods.pbd"}) {
            final StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), directives);
            // a thread of its own: TN's per-thread state starts empty
            Messaging.onAnotherThread(() -> {
                // This error entry is logged before any document is received on this thread. The
                // checks below expect it to give no Route POs error and no error snapshot.
                TradingNetworks.log(agent, 0, "Processing", "Early", "before any receipt");
                TradingNetworks.receive(agent, document("doc-3"), "Route POs", "orders.tn:processPO", false, () -> null);
                TradingNetworks.recognize(agent, document("doc-4"), () -> {
                    // Type 1 is not an error entry, so only the type 0 entry below counts under
                    // Recognition and gives the single snapshot, which ends with its full message.
                    TradingNetworks.log(agent, 1, "Recognition", "Odd sender", "sender 9 is new");
                    TradingNetworks.log(agent, 0, "Recognition", "Unknown sender", "sender 9 unknown");
                    return null;
                });
                return null;
            });
            DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
            // The expected value is null, not zero: no error metric for the rule exists at all.
            assertNull(metrics.getValue(kRule + ":Errors Per Interval"), agent.report());
            assertEquals(Long.valueOf(1), metrics.getValue(kTN + "Recognition:Errors Per Interval"), agent.report());
            assertEquals(1, agent.getErrorSnapshots().size(), directives);
            assertTrue(agent.getErrorSnapshots().get(0).endsWith(": sender 9 unknown"), agent.getErrorSnapshots().toString());
        }
    }

    @Test
    void aDollarInADocumentTypeOrRuleNameIsKeptInItsMetricName() throws Throwable {
        for (final String directives : new String[] {"webmethods-classic.pbd", "webmethods.pbd"}) {
            final StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), directives);
            agent.frontend(DispatcherAndJmsCorrelationTest.kFrontend, () -> {
                // Recognition on its own counts a document type: Invoice$2 is never received, yet
                // its Documents Recognized metric is 1.
                TradingNetworks.recognize(agent, new TradingNetworks.BizDocEnvelope("d", "Invoice$2", System.currentTimeMillis()), () -> null);
                return TradingNetworks.receive(agent, document("doc-7"), "Route $POs", "orders.tn:processPO", false, () -> null);
            });
            DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
            // The $ is kept as it is in both names, unlike the colon of OAG:ProcessPO, which
            // becomes an underscore.
            assertEquals(Long.valueOf(1), metrics.getValue(kTN + "Document Types|Invoice$2:Documents Recognized Per Interval"), agent.report());
            assertEquals(Long.valueOf(1), metrics.getValue(kTN + "Processing Rules|Route $POs:Responses Per Interval"), agent.report());
        }
    }
}
