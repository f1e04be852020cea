package com.dorratra.soaextension.tibcobw;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.tibco.bw.soap.share.reqrep.SoapEngineConfig;
import com.tibco.bw.soap.share.reqrep.SoapHttpRequestor;
import com.tibco.bw.soap.share.reqrep.SoapJmsRequestor;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.plugin.jms.JMSEventContext;
import com.tibco.plugin.soap.SoapSendReceiveActivity;
import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsMessage;
import com.tibco.tibjms.TibjmsMessageProducer;
import com.tibco.tibjms.TibjmsQueue;
import com.tibco.tibjms.TibjmsxSessionImp;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.soap.api.SoapMessage;
import com.tibco.xml.soap.impl.DefaultSoapApplication;
import com.tibco.xml.soap.impl.DefaultXDataSoapletFinisher;
import com.tibco.xml.soap.impl.SoapServiceConfig;
import com.tibco.xml.soap.impl.transport.JakartaTransportContext;
import com.tibco.xml.soap.impl.transport.RequestExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import standin.StandInAgent;
import standin.ThreadState;

/**
 * The monitored calls of a BW engine's web services and EMS sessions, run through the stand-in agent as
 * the engine makes them, on plain stand-ins of its SOAP and EMS objects.
 */
class WebServiceCalls {

    static final String kService = "http://bw-host:8080/orders/OrderService";
    static final String kQuoteService = "http://ws-host:9090/WSAP1/getQuote";
    static final String kQuoteQueue = "jms://quotes.request";

    /**
     * The agent on the directives files, with the profile's session-parameter expressions (given as -D
     * properties of the same names, else these).
     */
    static StandInAgent startAgent(String... directives) throws Exception {
        Properties profile = new Properties();
        profile.setProperty("heartbeat.period", "0");
        profile.setProperty("log.debug", System.getProperty("log.debug", "false"));
        profile.setProperty("tibco.regex.webserviceparameter", System.getProperty("tibco.regex.webserviceparameter",
                "ws-host"));
        profile.setProperty("tibco.regex.SessionParameterSearchExpression", System.getProperty(
                "tibco.regex.SessionParameterSearchExpression", "(\\w{10})\\|(\\d+)"));
        return StandInAgent.start(profile, directives);
    }

    /**
     * A SOAP request over HTTP to an operation of the service; with fault, a fault is sent back with its
     * text (none when null).
     */
    static void serve(final StandInAgent agent, String namespace, final String operation, final boolean fault,
            final String faultText) throws Throwable {
        final SoapServiceConfig config = new SoapServiceConfig(namespace);
        final DefaultSoapApplication application = new DefaultSoapApplication(config, operation);
        final SoapMessage request = new SoapMessage(new JakartaTransportContext(kService, "\"" + operation + "\""));
        agent.invoke("com.tibco.xml.soap.impl.DefaultSoapApplication", "service", "(LSoapMessage;LSoapMessage;)V",
                application, new Object[] {request, request}, new StandInAgent.Body() {
                    public Object run() throws Throwable {
                        if (fault) {
                            agent.call("com.tibco.xml.soap.impl.DefaultSoapApplication", "sendFault",
                                    "(LXiNode;LSoapMessage;)V", application, new Object[] {faultText == null ? null
                                            : new XiNode.Node("text", null, faultText), request}, null);
                        }
                        return agent.call("com.tibco.xml.soap.impl.DefaultXDataSoapletFinisher", "finish", "()V",
                                new DefaultXDataSoapletFinisher(config, request, operation), null, null);
                    }
                });
    }

    static Object httpRequestor(String namespace, String url, String operation) {
        return new SoapHttpRequestor(new SoapServiceConfig(namespace), url, operation);
    }

    static Object jmsRequestor(String namespace, String url, String operation) {
        return new SoapJmsRequestor(new SoapServiceConfig(namespace), new SoapEngineConfig(url), operation);
    }

    /** A process's SOAP activity calls the requestor's service with the input; the error, if any, is thrown. */
    static void callService(StandInAgent agent, Object requestor, String input, final Throwable error)
            throws Throwable {
        try {
            agent.invoke("com.tibco.plugin.soap.SoapSendReceiveActivity", "eval", "(LProcessContext;LXiNode;)LXiNode;",
                    new SoapSendReceiveActivity(requestor), new Object[] {"job-1", new XiNode.Node("document", null, input)},
                    new StandInAgent.Body() {
                        public Object run() throws Throwable {
                            if (error != null) {
                                throw error;
                            }
                            return null;
                        }
                    });
        } catch (ActivityException e) {
            // the process handles its activity's error
        }
    }

    /** A SOAP fault coming back to a client: an activity error whose data holds the fault's text. */
    static ActivityException fault(String text) {
        return new ActivityException("SOAP fault", "SOAP-FAULT", new XiNode.Node("element", null, text), null);
    }

    /** A plain error of a client's call: an activity error whose data (an element) has no value at all. */
    static ActivityException error(String message) {
        return new ActivityException(message, "SOAP-ERROR", new XiNode.Node("element", null, null) {
            public String getStringValue() {
                return null;
            }
        }, null);
    }

    /**
     * A process calls the quote service over HTTP (its input carrying a session id); the request it makes
     * is run on a thread of its own. Returns the process's transaction id, the transport context's field
     * map once made and once the request carries it, the correlation id the request's thread took on and
     * the transaction-trace parameters its transaction carries.
     */
    static String[] handOff(final StandInAgent agent, String input) throws Throwable {
        final Object requestor = httpRequestor("urn:quotes", kQuoteService, "getQuote");
        final Object[] executor = new Object[1];
        final String[] ids = new String[5];
        agent.invoke("com.tibco.plugin.soap.SoapSendReceiveActivity", "eval", "(LProcessContext;LXiNode;)LXiNode;",
                new SoapSendReceiveActivity(requestor), new Object[] {"job-2", new XiNode.Node("document", null, input)},
                new StandInAgent.Body() {
                    public Object run() throws Throwable {
                        JakartaTransportContext context = (JakartaTransportContext) agent.call(
                                "com.tibco.bw.soap.share.reqrep.SoapHttpRequestor", "createTransportContext",
                                "()LJakartaTransportContext;", requestor, null,
                                new JakartaTransportContext(kQuoteService, "getQuote"));
                        ids[1] = String.valueOf(context.getFieldMap());
                        executor[0] = new RequestExecutor(context);
                        agent.call("com.tibco.xml.soap.impl.transport.RequestExecutor", "<init>",
                                "(LJakartaTransportContext;)V", executor[0], new Object[] {context}, null);
                        ids[0] = ThreadState.get().getTransactionId();
                        ids[2] = String.valueOf(context.getFieldMap());
                        return null;
                    }
                });
        Thread requestThread = new Thread(new Runnable() {
            public void run() {
                try {
                    agent.invoke("com.tibco.xml.soap.impl.transport.RequestExecutor", "run", "()V", executor[0],
                            null, new StandInAgent.Body() {
                                public Object run() {
                                    ids[3] = ComponentTracer.staticGetCrossProcessDataCache().getCorrelationID();
                                    ids[4] = String.valueOf(ThreadState.get().getTraceParameters());
                                    return null;
                                }
                            });
                } catch (Throwable t) {
                    ids[3] = t.toString();
                }
            }
        }, "RequestExecutor");
        requestThread.start();
        requestThread.join();
        return ids;
    }

    /**
     * A producer sends a message to its queue through its session on the EMS server at the URL. Returns
     * what the thread's blame stack held while the producer sent.
     */
    static String send(final StandInAgent agent, String url, String queue) throws Throwable {
        final TibjmsQueue destination = new TibjmsQueue(queue);
        final TibjmsMessage message = new TibjmsMessage("ID:EMS-SERVER.1", destination);
        final TibjmsxSessionImp session = new TibjmsxSessionImp(new TibjmsConnection(url));
        return (String) agent.invoke("com.tibco.tibjms.TibjmsMessageProducer", "send", "(LDestination;LMessage;)V",
                new TibjmsMessageProducer(destination), new Object[] {null, message}, new StandInAgent.Body() {
                    public Object run() throws Throwable {
                        String producing = ThreadState.get().getCurrentComponent();
                        agent.call("com.tibco.tibjms.TibjmsxSessionImp", "send", "(LDestination;LMessage;)V", session,
                                new Object[] {destination, message}, null);
                        return producing;
                    }
                });
    }

    /** A process starter receives a message from the queue. */
    static void receive(StandInAgent agent, String queue) throws Throwable {
        TibjmsMessage message = new TibjmsMessage("ID:EMS-SERVER.2", new TibjmsQueue(queue));
        agent.call("com.tibco.plugin.jms.JMSQueueEventSource", "onEvent", "(LEventContext;)V", null,
                new Object[] {new JMSEventContext(message)}, null);
    }

    /** The metric's value, 0 when nothing reported it. */
    static long metric(StandInAgent agent, String name) {
        Long value = agent.IAgent_getDataAccumulatorFactory().getValue(name);
        return value == null ? 0 : value.longValue();
    }

    /**
     * The values of a transaction-trace parameter in the trace components of the resource (a call's
     * class.method, or Transaction), in order.
     */
    static List<Object> parameters(StandInAgent agent, String resource, String key) {
        List<Object> values = new ArrayList<Object>();
        for (TransactionComponentData component : agent.getTraceComponents()) {
            if (resource.equals(component.getResource()) && component.getParameters().containsKey(key)) {
                values.add(component.getParameters().get(key));
            }
        }
        return values;
    }

    /** How many of the error snapshots the agent kept say the text. */
    static long sent(StandInAgent agent, String text) {
        long count = 0;
        for (String snapshot : agent.getErrorSnapshots()) {
            count += snapshot.contains(text) ? 1 : 0;
        }
        return count;
    }
}
