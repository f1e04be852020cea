/*
 * Publishes Messaging events on an hc2 agent and consumes them through Messaging.onMessage on
 * another thread. It reads the correlation id and the front-end boundary under which the delivery
 * runs. Publishing writes CA_APM_CorID and CA_APM_UM_DESTINATION_TYPE into the event's properties.
 * Consumption adopts that id and opens a front end named by the destination type and name, unless
 * the message carries a JMS destination; without a destination name it adopts the id but opens no
 * front end.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.pcbsys.nirvana.client.nEventProperties;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.Message;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;
import standin.ThreadState;

/** Universal Messaging: a publish and its consumption share one id; the consumer is a front end named by the destination. */
class UniversalMessagingCorrelationTest {

    static final String kUM = "WebMethods|Universal Messaging|";

    /** The correlation id and the front end that the consumer's delivery of the message runs under. */
    static String[] consume(final StandInAgent agent, final Message message) throws Throwable {
        // Consumption runs on another thread, so an id read there must have come with the message
        // rather than from the publishing thread's state.
        return (String[]) Messaging.onAnotherThread(() -> Messaging.onMessage(agent, message,
                () -> new String[] {ComponentTracer.staticGetCrossProcessDataCache().getCorrelationID(),
                        ThreadState.get().getFrontBoundary()}));
    }

    static Messaging.Event published(StandInAgent agent, String channel, int type) throws Throwable {
        Messaging.Event event = new Messaging.Event();
        Messaging.publish(agent, new Messaging.Channel(channel, type), event);
        return event;
    }

    @Test
    void aPublishAndItsConsumptionOnAnotherThreadShareOneIdAndTheConsumerIsAFrontEndNamedByTheDestination() throws Throwable {
        StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), "webmethods.pbd");
        Messaging.Event event = published(agent, "orders", 5);
        String id = event.getProperties().get("CA_APM_CorID");
        // The id is the publishing transaction's id and its count of open outgoing calls, joined
        // by a colon, as read on the test thread after publish returns.
        assertEquals(ThreadState.get().getTransactionId() + ":" + ThreadState.get().getOpenOutgoingCalls(), id);
        String[] seen = consume(agent, Messaging.delivered(event));
        assertEquals(id, seen[0]);
        // Type 5 gives Topics; below, type 1 gives Queues and type 3 gives Unknown.
        assertEquals(kUM + "Topics|orders", seen[1]);
        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        assertEquals(Long.valueOf(1), metrics.getValue(kUM + "Topics|orders:Responses Per Interval"), agent.report());
        assertEquals(Long.valueOf(1), metrics.getValue(kUM + "Publish|orders:Responses Per Interval"));
    }

    @Test
    void destinationTypesKeptPropertiesAndMessagesThatAreNotNativeEvents() throws Throwable {
        StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), "webmethods.pbd");
        assertEquals("Queues", published(agent, "returns", 1).getProperties().get("CA_APM_UM_DESTINATION_TYPE"));
        Messaging.Event event = new Messaging.Event();
        event.setProperties(new nEventProperties());
        event.getProperties().put("order", "42");
        Messaging.publish(agent, new Messaging.Channel("audit", 3), event);
        // A property set before publishing is kept, and the agent adds its own properties beside
        // it.
        assertEquals("42", event.getProperties().get("order"));
        assertEquals("Unknown", event.getProperties().get("CA_APM_UM_DESTINATION_TYPE"));

        // sent through JMS (it has a JMS destination): no id adopted, no front end
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("CA_APM_CorID", "T0:1");
        properties.put("CA_APM_UM_DESTINATION_NAME", "orders");
        String[] seen = consume(agent, Messaging.jmsMessage(new Destination() { }, properties));
        assertNull(seen[0]);
        assertNull(seen[1]);
        // no destination name: the id is adopted, but there is no front end
        properties.remove("CA_APM_UM_DESTINATION_NAME");
        seen = consume(agent, Messaging.jmsMessage(null, properties));
        assertEquals("T0:1", seen[0]);
        assertNull(seen[1], agent.report());
    }
}
