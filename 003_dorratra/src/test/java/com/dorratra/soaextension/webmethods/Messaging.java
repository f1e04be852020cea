package com.dorratra.soaextension.webmethods;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.pcbsys.nirvana.client.nEventProperties;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.Message;

import standin.StandInAgent;
import standin.ThreadState;

/**
 * The server's dispatcher, JMS and Universal Messaging objects that 003's correlation tracers read by
 * reflection (the code names no class for them), and the calls that run them through the stand-in agent
 * (the probes of webmethods.pbd).
 */
public class Messaging {

    /** A message the dispatcher made for a service: its data holds the "_env" document. */
    public static class DispatcherMessage {
        private final IData fData = IDataFactory.create();

        public DispatcherMessage() {
            ValuesEmulator.put(fData, "_env", IDataFactory.create());
        }

        public IData getData() {
            return fData;
        }
    }

    /** The values a server session hands to the service it invokes. */
    public static class Values {
        private final Map<String, Object> fValues = new LinkedHashMap<String, Object>();

        public void put(String key, Object value) {
            fValues.put(key, value);
        }

        public Object get(String key) {
            return fValues.get(key);
        }

        public String toString() {
            return fValues.toString();
        }
    }

    /** A Universal Messaging channel or queue: its name and type (1 a queue, 5 a topic). */
    public static class Channel {
        private final String fName;
        private final int fType;

        public Channel(String name, int type) {
            fName = name;
            fType = type;
        }

        public String getName() {
            return fName;
        }

        public int getType() {
            return fType;
        }
    }

    /** An event published natively on a channel, with its properties (none until set). */
    public static class Event {
        private nEventProperties fProperties;

        public nEventProperties getProperties() {
            return fProperties;
        }

        public void setProperties(nEventProperties properties) {
            fProperties = properties;
        }
    }

    /** A JMS message with these string properties, sent to the destination (null: none). */
    public static Message jmsMessage(final Destination destination, final Map<String, String> properties) {
        return (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class[] {Message.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getJMSDestination":
                            return destination;
                        case "getStringProperty":
                            return properties.get(args[0]);
                        case "setStringProperty":
                            return properties.put((String) args[0], (String) args[1]);
                        case "toString":
                            return "Message" + properties;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /** A JMS consumer gets the natively published event: no JMS destination, the event's properties. */
    public static Message delivered(Event event) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (String key : new String[] {"CA_APM_CorID", "CA_APM_UM_DESTINATION_NAME", "CA_APM_UM_DESTINATION_TYPE"}) {
            if (event.getProperties() != null && event.getProperties().get(key) != null) {
                properties.put(key, event.getProperties().get(key));
            }
        }
        return jmsMessage(null, properties);
    }

    /** Runs the body on a thread of its own (a consumer's, a service thread) and answers its result. */
    static Object onAnotherThread(final StandInAgent.Body body) throws Throwable {
        final Object[] outcome = new Object[2];
        Thread thread = new Thread(() -> {
            try {
                outcome[0] = body.run();
            } catch (Throwable t) {
                outcome[1] = t;
            }
        });
        thread.start();
        thread.join();
        if (outcome[1] != null) {
            throw (Throwable) outcome[1];
        }
        return outcome[0];
    }

    /** The process runtime dispatches a step (IS 7: the step's pipeline is the sixth argument). */
    static void dispatchStep(StandInAgent agent, IData pipeline) throws Throwable {
        agent.call("webmethods.prt.StepDispatcher", "dispatch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;"
                + "Ljava/lang/Object;Ljava/lang/Object;Lcom/wm/data/IData;)V", null,
                new Object[] {"order-1", "step-2", null, null, null, pipeline}, null);
    }

    /** IS 8: the pipeline is the eighth argument, or the ninth when the eighth is null. */
    static void dispatchStep80(StandInAgent agent, IData eighth, IData ninth) throws Throwable {
        agent.call("webmethods.prt.StepDispatcher80", "dispatch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;"
                + "Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Lcom/wm/data/IData;Lcom/wm/data/IData;)V",
                null, new Object[] {"order-1", "step-2", null, null, null, null, null, eighth, ninth}, null);
    }

    /** The dispatcher makes the message that runs the service. */
    static DispatcherMessage dispatcherMessage(StandInAgent agent, String service) throws Throwable {
        return (DispatcherMessage) agent.call("webmethods.dispatch.Dispatcher", "createMessage",
                "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", null, new Object[] {null, service},
                new DispatcherMessage());
    }

    /** The JMS adapter sends the message to the destination over the connection alias. */
    static void jmsSend(StandInAgent agent, Destination destination, Message message) throws Throwable {
        agent.call("webmethods.jms.Producer", "send", "(Ljava/lang/String;Ljavax/jms/Destination;Ljavax/jms/Message;)V",
                null, new Object[] {"DEFAULT_IS_JMS_CONNECTION", destination, message}, null);
    }

    /** A server session runs and invokes the service for the message, handing it the values. */
    static void sessionInvoke(final StandInAgent agent, final String service, final Message message,
            final Values values) throws Throwable {
        agent.invoke("webmethods.jms.ServerSession", "run", "()V", null, new Object[0],
                () -> agent.call("webmethods.jms.ServerSession", "invokeService",
                        "(Lcom/wm/lang/ns/NSName;Ljavax/jms/Message;Ljava/lang/Object;)V", null,
                        new Object[] {NSName.create(service), message, values}, null));
    }

    /** The event is published on the channel. */
    static void publish(StandInAgent agent, Channel channel, Event event) throws Throwable {
        agent.call("webmethods.um.Channel", "publish", "(Ljava/lang/Object;)V", channel, new Object[] {event}, null);
    }

    /** A JMS listener of the Universal Messaging provider gets the message. */
    static Object onMessage(StandInAgent agent, Message message, StandInAgent.Body body) throws Throwable {
        return agent.invoke("webmethods.um.JmsListener", "onMessage", "(Ljavax/jms/Message;)V", null,
                new Object[] {message}, body);
    }

    /**
     * The start's part: a step dispatched (IS 7 and IS 8), a dispatcher message made for the service, a JMS message
     * sent and a server session's invoke of the service in one transaction; then an event published on the topic
     * and consumed on another thread.
     */
    static void start(final StandInAgent agent, final String service, String topic) throws Throwable {
        final IData step = IDataFactory.create();
        final IData step80 = IDataFactory.create();
        final DispatcherMessage[] dispatched = new DispatcherMessage[1];
        final Message message = jmsMessage(new Destination() { }, new LinkedHashMap<String, String>());
        final Values values = new Values();
        agent.frontend("Frontends|Apps|IS|URLs|Default", () -> {
            dispatchStep(agent, step);
            dispatchStep80(agent, step80, null);
            dispatched[0] = dispatcherMessage(agent, service);
            jmsSend(agent, new Destination() { }, message);
            sessionInvoke(agent, service, message, values);
            return null;
        });
        System.out.println("Dispatched step " + step + ", IS 8 step " + step80 + ", dispatcher message "
                + ValuesEmulator.get(dispatched[0].getData(), "_env") + ", JMS " + message + ", server session " + values);
        final Event event = new Event();
        publish(agent, new Channel(topic, 5), event);
        Object[] consumed = (Object[]) onAnotherThread(() -> onMessage(agent, delivered(event),
                () -> new Object[] {ComponentTracer.staticGetCrossProcessDataCache().getCorrelationID(),
                        ThreadState.get().getFrontBoundary()}));
        System.out.println("UM event " + event.getProperties() + " consumed with id " + consumed[0] + " under " + consumed[1]);
    }
}
