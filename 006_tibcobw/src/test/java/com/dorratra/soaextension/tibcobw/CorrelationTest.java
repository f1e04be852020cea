package com.dorratra.soaextension.tibcobw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.soap.api.SoapMessage;
import com.tibco.xml.soap.helpers.XmlElementHelper;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.jms.Message;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;
import standin.ThreadState;

/**
 * Part 006's cross-process correlation and multi-thread blame through tibcobw006.pbd and
 * tibcobw006-correlation.pbd, as the agent joins them. A process starter hands an event to a new job
 * under its front end; the job runs on a job courier thread.
 */
public class CorrelationTest {

    /** The server's objects as the tracers reach them (mapping.xml names Job.M and JobData.Long). */
    public static class Job {
        HashMap<String, Object> M;
    }

    public static class JMSEventSource {
    }

    public static class Starter {
        final Object eventSource = new JMSEventSource();
        final String processName;

        Starter(String processName) {
            this.processName = processName;
        }
    }

    public static class JobData {
        final Starter Long;
        HashMap<String, Object> processInstanceVars;

        JobData(String processName) {
            Long = new Starter(processName);
        }
    }

    /** An HTTP request: the client's exchange adds its headers, the server's request reads them. */
    public static class HttpRequest {
        private final Map<String, String> fHeaders = new HashMap<String, String>();

        public void addRequestHeader(String name, String value) {
            fHeaders.put(name, value);
        }

        public String getHeader(String name) {
            return fHeaders.get(name);
        }
    }

    public static class MessageContext {
        private final SoapMessage fMessage = new SoapMessage(null);

        public SoapMessage getSoapMessage() {
            return fMessage;
        }
    }

    public static class EventContext {
        private final Message fMessage;

        EventContext(Message message) {
            fMessage = message;
        }

        public Message getMessage() {
            return fMessage;
        }
    }

    /** The endpoints the calls are made on. */
    public static class Endpoint {
    }

    static final Endpoint kEndpoint = new Endpoint();

    /** A JMS message that keeps its string properties. */
    static Message message() {
        final Map<Object, Object> properties = new HashMap<Object, Object>();
        return (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class<?>[] {Message.class},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(properties, args)
                        : method.getName().equals("setStringProperty") ? properties.put(args[0], args[1])
                        : properties.get(args[0]));
    }

    static StandInAgent startAgent() throws Exception {
        return startAgent("tibcobw006.pbd", "tibcobw006-correlation.pbd");
    }

    static StandInAgent startAgent(String... directives) throws Exception {
        Properties profile = new Properties();
        profile.setProperty("heartbeat.period", "0");
        return StandInAgent.start(profile, directives);
    }

    static String currentId() {
        return CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache().getCorrelationID();
    }

    /** The correlation id of a transaction once the calls in it ran. */
    static String idAfter(StandInAgent agent, StandInAgent.Body calls) throws Throwable {
        return (String) agent.invoke("org.example.Transaction", "run", "()V", kEndpoint, null, () -> {
            calls.run();
            return currentId();
        });
    }

    /** The process starter hands an event to a new job under its front end. */
    static Job dispatch(StandInAgent agent, String process) throws Throwable {
        Job job = new Job();
        agent.invoke("com.tibco.pe.core.JobData", "dispatch", "(Ljava/lang/Object;Lcom/tibco/pe/core/Job;)V",
                new JobData(process), new Object[] {"event", job},
                () -> agent.call("com.tibco.pe.core.Job", "<init>", "()V", job, null, null));
        return job;
    }

    /** Runs the job on a job courier thread, the body being what the job does. */
    static Object runJob(StandInAgent agent, Job job, StandInAgent.Body body) throws Throwable {
        Object[] result = new Object[2];
        Thread courier = new Thread(() -> {
            try {
                result[0] = agent.invoke("com.tibco.pe.core.JobCourier", "execute", "(Lcom/tibco/pe/core/Job;)V",
                        kEndpoint, new Object[] {job}, body);
            } catch (Throwable t) {
                result[1] = t;
            }
        }, "JobCourier-" + job.hashCode());
        courier.start();
        courier.join();
        if (result[1] != null) {
            throw (Throwable) result[1];
        }
        return result[0];
    }

    /** The CorID of the SOAP header a client added to the message. */
    static String soapCorId(SoapMessage message) {
        XiNode header = ((XmlElementHelper.XinXmlElement) message.getSoapHeaderBlocks().get(0)).getElement();
        return header.getAttribute(ExpandedName.makeName("CorID")).getStringValue();
    }

    /**
     * An HTTP request with CorID starts a job, which calls out over HTTP, JMS (a queue and a topic) and
     * SOAP and spawns a job, then its data is checkpointed. Returns, by side, the job's correlation id, and for each call the id it
     * carried and the id its receiving side took ("carried -> taken").
     */
    static Map<String, String> correlatedCalls(StandInAgent agent, String incomingId) throws Throwable {
        Map<String, String> seen = new LinkedHashMap<String, String>();
        HttpRequest in = new HttpRequest();
        in.addRequestHeader("CorID", incomingId);
        Job job = (Job) agent.invoke("javax.servlet.http.HttpServlet", "service", "(Ljava/lang/Object;Ljava/lang/Object;)V",
                kEndpoint, new Object[] {in, null}, () -> dispatch(agent, "Orders"));
        HttpRequest out = new HttpRequest();
        Message queued = message();
        Message published = message();
        MessageContext soap = new MessageContext();
        Job[] spawned = new Job[1];
        seen.put("job", (String) runJob(agent, job, () -> {
            agent.call("org.apache.commons.httpclient.HttpClient", "executeMethod", "(Ljava/lang/Object;)I", kEndpoint,
                    new Object[] {out}, 200);
            agent.call("javax.jms.MessageProducer", "send", "(Ljavax/jms/Destination;Ljavax/jms/Message;)V", kEndpoint,
                    new Object[] {"queue.orders", queued}, null);
            agent.call("javax.jms.TopicPublisher", "publish", "(Ljavax/jms/Topic;Ljavax/jms/Message;)V", kEndpoint,
                    new Object[] {"topic.orders", published}, null);
            agent.call("com.tibco.bw.soap.share.reqrep.SoapHttpRequestor", "request", "(Ljava/lang/Object;)V", kEndpoint,
                    new Object[] {soap}, null);
            spawned[0] = (Job) agent.call("com.tibco.pe.core.Job", "spawn", "()Lcom/tibco/pe/core/Job;", job, null, new Job());
            return currentId();
        }));
        seen.put("HTTP", out.getHeader("CorID") + " -> " + idAfter(agent, () -> agent.call("javax.servlet.http.HttpServlet",
                "service", "(Ljava/lang/Object;Ljava/lang/Object;)V", kEndpoint, new Object[] {out, null}, null)));
        seen.put("JMS listener", queued.getStringProperty("CorID") + " -> " + idAfter(agent, () -> agent.call(
                "com.tibco.pe.plugin.jms.JMSEventSource", "onMessage", "(Ljava/lang/Object;Ljavax/jms/Message;)V", kEndpoint,
                new Object[] {null, queued}, null)));
        seen.put("JMS queue receive", queued.getStringProperty("CorID") + " -> " + idAfter(agent, () -> agent.call(
                "javax.jms.MessageConsumer", "receive", "()Ljavax/jms/Message;", kEndpoint, null, queued)));
        seen.put("JMS event", published.getStringProperty("CorID") + " -> " + idAfter(agent, () -> agent.call(
                "com.tibco.pe.plugin.jms.JMSEventSource", "receive", "(Ljava/lang/Object;)V", kEndpoint,
                new Object[] {new EventContext(published)}, null)));
        seen.put("SOAP", soapCorId(soap.getSoapMessage()) + " -> " + idAfter(agent, () -> agent.call(
                "com.tibco.bw.soap.share.SoapHttpServer", "service", "(Ljava/lang/Object;Ljava/lang/Object;)V", kEndpoint,
                new Object[] {new HttpRequest(), soap.getSoapMessage()}, null)));
        seen.put("SOAP headers left", String.valueOf(soap.getSoapMessage().getSoapHeaderBlocks().size()));
        seen.put("spawned job", (String) runJob(agent, spawned[0], () -> currentId()));
        JobData checkpointed = new JobData("Orders");
        checkpointed.processInstanceVars = job.M;
        agent.call("com.tibco.pe.core.Checkpointer", "checkpoint", "(Ljava/lang/Object;)V", kEndpoint,
                new Object[] {checkpointed}, null);
        seen.put("CorID checkpointed", String.valueOf(job.M.containsKey("CorID")));
        return seen;
    }

    /** A JMS message with CorID reaches the process starter's listener, which hands it to a new job. */
    static Job dispatchCorrelated(StandInAgent agent, String process) throws Throwable {
        Message message = message();
        message.setStringProperty("CorID", process + "-" + UUID.randomUUID());
        return (Job) agent.invoke("com.tibco.pe.plugin.jms.JMSEventSource", "onMessage",
                "(Ljava/lang/Object;Ljavax/jms/Message;)V", kEndpoint, new Object[] {null, message}, () -> dispatch(agent, process));
    }

    /**
     * What correlatedCalls saw: the job and the job it spawned have the incoming id, each call's receiving
     * side took the id it carried, no SOAP header is left, and the checkpointed data holds the CorID or not.
     */
    static void assertCorrelated(String id, String checkpointed, Map<String, String> seen) {
        assertEquals("0", seen.remove("SOAP headers left"));
        assertEquals(checkpointed, seen.remove("CorID checkpointed"));
        assertEquals(id, seen.remove("job"));
        assertEquals(id, seen.remove("spawned job"));
        for (Map.Entry<String, String> call : seen.entrySet()) {
            String[] carriedAndTaken = call.getValue().split(" -> ");
            assertTrue(!carriedAndTaken[0].equals("null") && carriedAndTaken[0].equals(carriedAndTaken[1]), call.toString());
        }
    }

    @Test
    void aJobCarriesItsIdOverHttpJmsAndSoapAndToTheJobsItSpawns() throws Throwable {
        String id = "order-" + UUID.randomUUID();
        // 006 has no checkpoint tracer: the CorID stays in the job's data
        assertCorrelated(id, "true", correlatedCalls(startAgent(), id));
    }

    /** The header insertion switches (read from the agent's properties once) stop the client tracers. */
    @Test
    void withHeaderInsertionOffTheJobsCallsCarryNoId() throws Throwable {
        StandInAgent agent = startAgent();
        HttpRequest out = new HttpRequest();
        Message queued = message();
        MessageContext soap = new MessageContext();
        TibcoBWUtils.setkIsCorrelationHTTPInsertionEnabled(false);
        TibcoBWUtils.setkIsCorrelationJMSInsertionEnabled(false);
        TibcoBWUtils.setkIsCorrelationSOAPInsertionEnabled(false);
        try {
            runJob(agent, dispatchCorrelated(agent, "Audit"), () -> {
                agent.call("org.apache.commons.httpclient.HttpClient", "executeMethod", "(Ljava/lang/Object;)I", kEndpoint,
                        new Object[] {out}, 200);
                agent.call("javax.jms.MessageProducer", "send", "(Ljavax/jms/Destination;Ljavax/jms/Message;)V", kEndpoint,
                        new Object[] {"queue.audit", queued}, null);
                return agent.call("com.tibco.bw.soap.share.reqrep.SoapHttpRequestor", "request", "(Ljava/lang/Object;)V",
                        kEndpoint, new Object[] {soap}, null);
            });
        } finally {
            TibcoBWUtils.setkIsCorrelationHTTPInsertionEnabled(true);
            TibcoBWUtils.setkIsCorrelationJMSInsertionEnabled(true);
            TibcoBWUtils.setkIsCorrelationSOAPInsertionEnabled(true);
        }
        assertNull(out.getHeader("CorID"));
        assertNull(queued.getStringProperty("CorID"));
        assertTrue(soap.getSoapMessage().getSoapHeaderBlocks().isEmpty());
    }

    /**
     * The front end's process (JMSEventSource(process)) calls the back end twice on a job courier; the
     * second call fails. Returns the blame key of the first call.
     */
    static Object calledBackends(StandInAgent agent, String process) throws Throwable {
        Job job = dispatchCorrelated(agent, process);
        return runJob(agent, job, () -> {
            Object blameKey = agent.invoke("com.tibco.plugin.jdbc.JDBCQueryActivity", "postEval", "()V", kEndpoint, null,
                    () -> ThreadState.get().getElements().peek().getKey());
            assertThrows(SQLException.class, () -> agent.invoke("com.tibco.plugin.jdbc.JDBCQueryActivity", "postEval", "()V",
                    kEndpoint, null, () -> {
                        throw new SQLException("no table");
                    }));
            return blameKey;
        });
    }

    @Test
    void aBackendCalledOnTheJobCourierIsChargedToTheFrontendThatStartedTheJob() throws Throwable {
        StandInAgent agent = startAgent();
        Object key = calledBackends(agent, "Billing");
        String frontend = "Frontends|Tibco|JMSEventSource(Billing)";
        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        assertEquals(Long.valueOf(2), metrics.getValue(frontend + "|Called Backends|Backends|Tibco|JDBC Query:Responses Per Interval"),
                agent.report());
        assertEquals(Long.valueOf(1), metrics.getValue(frontend + ":Errors Per Interval"), agent.report());
        assertNotNull(metrics.getValue("Backends|Tibco|JDBC Query:Errors Per Interval"), agent.report());
        assertEquals(ABlameComponent.getInstance("Backends|Tibco|JDBC Query", frontend), key);
    }

    /** CalledBackendErrorTracer finds the front end where 006 caches it (TibcoMBBSUtil). */
    @Test
    void aFailedStatementOnTheJobCourierCountsOnItsFrontend() throws Throwable {
        StandInAgent agent = startAgent();
        Job job = dispatchCorrelated(agent, "Refunds");
        runJob(agent, job, () -> assertThrows(SQLException.class, () -> agent.invoke("java.sql.Statement", "executeQuery",
                "(Ljava/lang/String;)Ljava/sql/ResultSet;", kEndpoint, new Object[] {"select"}, () -> {
                    throw new SQLException("no table");
                })));
        String frontend = "Frontends|Tibco|JMSEventSource(Refunds)";
        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        for (String name : new String[] {frontend + "|Called Backends|JDBC", "Backends|JDBC", frontend}) {
            assertEquals(Long.valueOf(1), metrics.getValue(name + ":Errors Per Interval"), agent.report());
        }
        assertTrue(agent.getLog().stream().noneMatch(line -> line.startsWith("[ERROR]")), agent.report());
    }
}
