/*
 * Checks that JDBC, thread and adapter pools created through the server are reported on a
 * heartbeat, and that closing a JDBC pool removes its metrics. Each pool is created through
 * WebMethodsStart.created with its constructor arguments. Connections or threads are then checked
 * out before agent.tick advances the agent so a heartbeat writes the values. The sizes and threads
 * helpers join the reported values with slashes, so a metric that was never written shows as null.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.wm.adk.connection.WmManagedConnectionFactory;
import com.wm.app.b2b.server.TMThreadPool;
import com.wm.app.b2b.server.jca.WmConnectionPool;
import com.wm.app.jdbc.JDBCConnectionPool;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/**
 * The pools the server creates are reported on every heartbeat; a closed JDBC pool's metrics go. The
 * monitors are one per JVM, on the agent that saw their first pool: this is the only test that makes pools.
 */
class PoolMonitoringTest {

    static final String kJdbc = "WebMethods|JDBC Connection Pools|";
    static final String kAdapter = "WebMethods|Adapter Connection Pools|";

    /** The pool's "available/current/max/min" connections as reported. */
    static String sizes(StandInAgent agent, String pool) {
        // The values are read when the helper is called, in the order available, current, max,
        // min.
        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        return metrics.getValue(pool + ":Available Connections") + "/" + metrics.getValue(pool + ":Current Size") + "/"
                + metrics.getValue(pool + ":Max Size") + "/" + metrics.getValue(pool + ":Min Size");
    }

    /** The thread pool's "used/max/min" threads as reported. */
    static String threads(StandInAgent agent, String pool) {
        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        return metrics.getValue(pool + ":Used Threads") + "/" + metrics.getValue(pool + ":Max Size") + "/"
                + metrics.getValue(pool + ":Min Size");
    }

    @Test
    void poolsAreReportedOnEveryHeartbeatAndAClosedJdbcPoolDisappears() throws Throwable {
        // Both directive sets must report the same values.
        for (String directives : new String[] {"webmethods-classic.pbd", "webmethods.pbd"}) {
            StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), directives);
            // The orders pool has min 2 and max 10.
            JDBCConnectionPool orders = WebMethodsStart.created(agent, new JDBCConnectionPool("orders", 2, 10),
                    WebMethodsStart.kPool, "orders", 2, 10);
            JDBCConnectionPool audit = WebMethodsStart.created(agent, new JDBCConnectionPool(" shop:audit ", 1, 4),
                    WebMethodsStart.kPool, " shop:audit ", 1, 4);
            TMThreadPool pool = WebMethodsStart.created(agent, new TMThreadPool("Default", 5, 50),
                    WebMethodsStart.kPool, "Default", 5, 50);
            // This adapter factory is pooled: the second constructor argument is true, with min 1
            // and max 4.
            WmManagedConnectionFactory factory = new WmManagedConnectionFactory("shop.db:orders");
            WmConnectionPool adapter = WebMethodsStart.created(agent, new WmConnectionPool(factory, true, 1, 4),
                    WebMethodsStart.kJcaPool, factory, true, 1, 4);
            WmManagedConnectionFactory unpooled = new WmManagedConnectionFactory("shop.db:direct");
            WebMethodsStart.created(agent, new WmConnectionPool(unpooled, false, 1, 1), WebMethodsStart.kJcaPool,
                    unpooled, false, 1, 1);
            // Three checkouts from orders leave current 3 with none available, which gives
            // 0/3/10/2.
            for (int i = 0; i < 3; i++) {
                orders.checkOut();
            }
            pool.checkOut();
            adapter.checkOut();
            // The tick of 7500 makes the heartbeat write every pool's metrics.
            agent.tick(7500);
            assertEquals("0/3/10/2", sizes(agent, kJdbc + "orders"), directives);
            // The name " shop:audit " loses its surrounding spaces and has its colon turned into
            // an underscore, giving shop_audit. Untouched, it reports 1 available of current 1,
            // max 4, min 1.
            assertEquals("1/1/4/1", sizes(agent, kJdbc + "shop_audit"), agent.report());
            // The thread pool's metric name carries the suffix " #1". It reports one thread used,
            // max 50, min 5.
            assertEquals("1/50/5", threads(agent, "WebMethods|Thread Pools|Default #1"), directives);
            // One checkout from the adapter pool leaves 0 available at current 1, with max 4 and
            // min 1.
            assertEquals("0/1/4/1", sizes(agent, kAdapter + "shop.db_orders"), directives);
            // A factory created with pooling false gets no metrics at all.
            assertEquals("null/null/null/null", sizes(agent, kAdapter + "shop.db_direct"), directives);

            pool.checkIn();
            // The pool is closed by name. After the next tick audit's metrics must be gone, while
            // orders keeps its values.
            WebMethodsStart.closeJdbcPool(agent, audit.getPoolName());
            agent.tick(7500);
            // Checking the thread back in brings used threads to 0 on the next heartbeat.
            assertEquals("0/50/5", threads(agent, "WebMethods|Thread Pools|Default #1"), directives);
            assertEquals("null/null/null/null", sizes(agent, kJdbc + "shop_audit"), agent.report());
            assertEquals("0/3/10/2", sizes(agent, kJdbc + "orders"), directives);
        }
    }
}
