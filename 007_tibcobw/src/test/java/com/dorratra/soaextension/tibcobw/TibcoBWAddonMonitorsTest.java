/*
 * Checks that the RV queue monitor reads queue and queue-group sizes on a 30 s heartbeat tick and
 * stops reading a queue once it is destroyed. Each queue and group is built first and then passed
 * through agent.call with its constructor descriptor, which is how the agent learns of it.
 */
package com.dorratra.soaextension.tibcobw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvQueueGroup;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Part 007's RV queue monitor through tibcobw007.pbd and its services, on heartbeat ticks. */
class TibcoBWAddonMonitorsTest {

    @Test
    void rvQueuesAreWatchedUntilDestroyed() throws Throwable {
        StandInAgent agent = TibcoBWAddonTest.startAgent("tibcobw007.pbd");
        Object[] events = { "e1", "e2", "e3", "e4", "e5" };
        // The 8 given here is read back as orders.q's Maximum Events, and its five events as
        // Current Events.
        final TibrvQueue queue = new TibrvQueue("orders.q", 8, events);
        agent.call("com.tibco.tibrv.TibrvQueue", "<init>", "(Ljava/lang/String;I[Ljava/lang/Object;)V", queue,
                new Object[] { "orders.q", 8, events }, null);
        TibrvQueue[] queues = { queue, new TibrvQueue("audit.q", 1, "a1", "a2") };
        TibrvQueueGroup group = new TibrvQueueGroup(queues);
        agent.call("com.tibco.tibrv.TibrvQueueGroup", "<init>", "([Lcom/tibco/tibrv/TibrvQueue;)V", group,
                new Object[] { queues }, null);
        // The tick runs the heartbeat 30000 ms ahead, enough for the monitor to poll.
        agent.tick(30000);
        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        assertEquals(5L, metrics.getValue("Tibco|Transports|RV|Queues|orders.q:Current Events"), agent.report());
        assertEquals(8L, metrics.getValue("Tibco|Transports|RV|Queues|orders.q:Maximum Events"));
        // The group's expected totals are 6 current and 1 discarded, against 5 in orders.q alone,
        // so audit.q counts one of its two events as current.
        assertEquals(6L, metrics.getValue("Tibco|Transports|RV|Queue Groups|TibrvQueueGroup:Total Current Events"));
        assertEquals(1L, metrics.getValue("Tibco|Transports|RV|Queue Groups|TibrvQueueGroup:Total Discarded Events"));

        // The destroy goes through agent.invoke so the agent sees it; the real queue.destroy runs
        // as the body.
        agent.invoke("com.tibco.tibrv.TibrvQueue", "destroy", "()V", queue, new Object[0], () -> {
            queue.destroy();
            return null;
        });
        agent.tick(30000);
        // After the destroy and another tick the metric still reads 5, the value from before,
        // rather than a fresh reading.
        assertEquals(5L, metrics.getValue("Tibco|Transports|RV|Queues|orders.q:Current Events"), agent.report());
    }
}
