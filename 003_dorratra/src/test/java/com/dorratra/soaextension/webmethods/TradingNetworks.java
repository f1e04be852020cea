package com.dorratra.soaextension.webmethods;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.sql.Timestamp;

import standin.StandInAgent;
import standin.ThreadState;

/**
 * Trading Networks as 003's TN tracers see it: the objects they read by reflection (the code names no
 * class for them) and the server's processing of a document, run through the stand-in agent (the
 * webmethods.tn probes of the directives).
 */
public class TradingNetworks {

    /** A document's envelope: get(1) is its document type's name; received when TN got it. */
    public static class BizDocEnvelope {
        private final Object[] fAttributes;
        private final Timestamp fReceived;

        public BizDocEnvelope(String id, String documentType, long received) {
            fAttributes = new Object[] {id, documentType};
            fReceived = new Timestamp(received);
        }

        public Object get(int index) {
            return fAttributes[index];
        }

        public Timestamp getTimestamp() {
            return fReceived;
        }
    }

    /** A processing rule. */
    public static class Rule {
        private final String fName;

        public Rule(String name) {
            fName = name;
        }

        public String getName() {
            return fName;
        }
    }

    /** A service execution task: the document, the service's input, and whether it completed or failed. */
    public static class ServiceExecTask {
        private final BizDocEnvelope fDocument;
        private final IData fInput;
        private Boolean fCompleted;

        public ServiceExecTask(BizDocEnvelope document, IData input) {
            fDocument = document;
            fInput = input;
        }

        public IData getInputData() {
            return fInput;
        }

        public BizDocEnvelope getBizDocEnvelope() {
            return fDocument;
        }

        public boolean isPending() {
            return fCompleted == null;
        }

        public boolean isComplete() {
            return Boolean.TRUE.equals(fCompleted);
        }

        public boolean isFailed() {
            return Boolean.FALSE.equals(fCompleted);
        }
    }

    /** A service thread running wm.tn.route:invokeWrapper for the document. */
    public static class ServiceThread {
        private final NSName service = NSName.create("wm.tn.route:invokeWrapper");
        private final IData fData = IDataFactory.create();

        public ServiceThread(BizDocEnvelope document) {
            ValuesEmulator.put(fData, "bizdoc", document);
        }

        public IData getIData() {
            return fData;
        }
    }

    static final String kExecute = "(Ljava/lang/Object;Ljava/lang/String;Lcom/wm/data/IData;Ljava/lang/String;)Ljava/lang/Object;";
    static final String kLog = "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";

    /**
     * TN receives the document (wm.tn:receive): recognizes it, matches the processing rule and runs the rule's
     * service with the body, synchronously on this thread or as a task that a service thread runs. A failed
     * service is an error entry (class Processing) of the activity log. Answers the body's result.
     */
    static Object receive(final StandInAgent agent, final BizDocEnvelope document, final String rule,
            final String service, final boolean async, final StandInAgent.Body body) throws Throwable {
        return WebMethodsStart.service(agent, "Flow", "wm.tn:receive", () -> {
            recognize(agent, document, () -> null);
            final IData pipeline = IDataFactory.create();
            ValuesEmulator.put(pipeline, "rule", new Rule(rule));
            agent.call("webmethods.tn.Rules", "match", "(Lcom/wm/data/IData;)V", null, new Object[] {pipeline}, null);
            return agent.invoke("webmethods.tn.ServiceAction", "execute", kExecute, null,
                    new Object[] {document, service, pipeline, async ? "async" : "sync"},
                    () -> async ? queue(agent, document, service, body) : run(agent, service, pipeline, null, body));
        });
    }

    /** TN recognizes the document's type; the body may log to the activity log. */
    static void recognize(StandInAgent agent, BizDocEnvelope document, StandInAgent.Body body) throws Throwable {
        agent.invoke("webmethods.tn.Recognizer", "recognize", "()V", document, new Object[0], body);
    }

    /** An activity log entry (type 0 an error) of the class, with its brief and full message. */
    static void log(StandInAgent agent, int type, String entryClass, String brief, String full) throws Throwable {
        agent.call("webmethods.tn.ActivityLog", "create", kLog, null, new Object[] {type, entryClass, brief, full}, null);
    }

    /** The service runs with the pipeline; a task it runs for completes (done) or fails. */
    static Object run(StandInAgent agent, String service, IData pipeline, ServiceExecTask task, StandInAgent.Body body)
            throws Throwable {
        try {
            Object result = agent.invoke("webmethods.service.Flow", "invoke", WebMethodsStart.kInvoke,
                    NSName.create(service), new Object[] {pipeline}, body);
            if (task != null) {
                task.fCompleted = Boolean.TRUE;
                agent.call("webmethods.tn.ServiceExecTask", "done", "()V", task, new Object[0], null);
            }
            return result;
        } catch (Exception e) {
            if (task != null) {
                task.fCompleted = Boolean.FALSE;
            }
            log(agent, 0, "Processing", "Service " + service + " failed", e.getMessage());
            return null;
        }
    }

    /** The task for the service is made and queued (wm.tn.route:invokeWrapper); a service thread runs it. */
    static Object queue(final StandInAgent agent, final BizDocEnvelope document, final String service,
            final StandInAgent.Body body) throws Throwable {
        final IData input = IDataFactory.create();
        final ServiceExecTask task = new ServiceExecTask(document, input);
        agent.call("webmethods.tn.Tasks", "create", "(Ljava/lang/Object;Ljava/lang/String;Lcom/wm/data/IData;)V", null,
                new Object[] {document, service, input}, null);
        IData request = IDataFactory.create();
        ValuesEmulator.put(request, "serviceInput", input);
        agent.call("webmethods.tn.ThreadQueue", "invoke", "(Ljava/lang/String;Ljava/lang/String;Lcom/wm/data/IData;)V",
                null, new Object[] {"wm.tn.route", "invokeWrapper", request}, null);
        return Messaging.onAnotherThread(() -> agent.invoke("webmethods.tn.ServiceThread", "run", "()V",
                new ServiceThread(document), new Object[0], () -> agent.invoke("webmethods.tn.ServiceExecTask", "invoke",
                        "()V", task, new Object[0],
                        () -> run(agent, service, input, task, body))));
    }

    /**
     * The start's part: a purchase order received 250 ms ago whose rule's service fails (an error entry of the
     * activity log), then one whose rule's service runs asynchronously on a service thread.
     */
    static void start(final StandInAgent agent) throws Throwable {
        final long received = System.currentTimeMillis() - 250;
        Object id = agent.frontend("Frontends|Apps|IS|URLs|Default", () -> {
            receive(agent, new BizDocEnvelope("doc-1", "OAG:ProcessPO", received), "Route POs", "orders.tn:processPO",
                    false, () -> {
                        throw new IllegalStateException("PO 17 rejected");
                    });
            return receive(agent, new BizDocEnvelope("doc-2", "OAG:ProcessPO", received), "Route POs",
                    "orders.tn:processPO", true, () -> ValuesEmulator.get(
                            (IData) ThreadState.get().currentInvocation().getInvocationParameterAsObject(0), "CorID"));
        });
        System.out.println("TN routed service's pipeline: CorID=" + id);
    }
}
