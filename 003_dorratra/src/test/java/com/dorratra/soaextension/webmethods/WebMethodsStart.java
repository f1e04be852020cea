package com.dorratra.soaextension.webmethods;

import com.wm.adk.connection.WmManagedConnectionFactory;
import com.wm.app.b2b.server.TMThreadPool;
import com.wm.app.b2b.server.jca.WmConnectionPool;
import com.wm.app.jdbc.JDBCConnectionPool;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.util.Properties;

import standin.StandInAgent;

/**
 * The start: the stand-in agent loads webmethods.pbd (or the file given with -Dpbd) and 003's agent
 * service, runs the flow services given as arguments ("folder:service"; a name ending in "!" throws),
 * an ACL check that answers false and one transaction whose caller id is its own, and prints what it
 * recorded. The service filter reads the wmExtension.config shipped with 003. Then the server creates a
 * JDBC pool, a thread pool and an adapter connection pool, runs an adapter service, an adapter
 * notification and a trigger, and one heartbeat reports the pools. Messaging.start and TradingNetworks.start
 * then carry correlation ids through the dispatcher, JMS and Universal Messaging and let Trading Networks
 * process two documents.
 */
public class WebMethodsStart {

    static final String kInvoke = "(Lcom/wm/data/IData;)Lcom/wm/data/IData;";
    static final String kCheck = "(Ljava/lang/String;Ljava/lang/String;)Z";

    /** The agent's profile: the common directory holds wmExtension.config. */
    static Properties profile() throws Exception {
        Properties profile = new Properties();
        profile.setProperty("introscope.agent.common.directory",
                new File(WebMethodsStart.class.getResource("/wmExtension.config").toURI()).getParent());
        return profile;
    }

    /** Runs the service through the probe of its kind ("Flow" or "Java"); the body may throw. */
    static Object service(StandInAgent agent, String kind, String name, StandInAgent.Body body) throws Throwable {
        return agent.invoke("webmethods.service." + kind, "invoke", kInvoke, NSName.create(name),
                new Object[] {IDataFactory.create()}, body);
    }

    /** An ACL check of the service for the user, answering allowed. */
    static Object aclCheck(StandInAgent agent, String user, String service, boolean allowed) throws Throwable {
        return agent.call("webmethods.service.ACL", "check", kCheck, null, new Object[] {user, service},
                Boolean.valueOf(allowed));
    }

    static final String kPool = "(Ljava/lang/String;II)V";
    static final String kJcaPool = "(Lcom/wm/adk/connection/WmManagedConnectionFactory;ZII)V";

    /** The server has built the pool with these arguments: the probe of its constructor runs. */
    static <P> P created(StandInAgent agent, P pool, String descriptor, Object... arguments) throws Throwable {
        agent.call(pool.getClass().getName(), "<init>", descriptor, pool, arguments, null);
        return pool;
    }

    /** The server closes the JDBC pool of that name (its configuration is the argument). */
    static void closeJdbcPool(StandInAgent agent, String name) throws Throwable {
        agent.call("webmethods.jdbc.Pools", "close", "(Ljava/lang/Object;)V", null,
                new Object[] {new WmObjects.PoolConfig(name)}, null);
    }

    /** Runs the adapter service ("folder:service", of the adapter type, on the connection) with the pipeline. */
    static void adapterService(StandInAgent agent, String type, String connection, String name, IData pipeline)
            throws Throwable {
        agent.call("webmethods.adapter.Service", "invoke", kInvoke, new WmObjects.AdapterService(type, connection, name),
                new Object[] {pipeline}, null);
    }

    /** Runs the adapter notification ("folder:notification", listening on the connection). */
    static void adapterNotification(StandInAgent agent, String connection, String name) throws Throwable {
        agent.call("webmethods.adapter.Notification", "run", "()V", new WmObjects.AdapterNotification(connection, name),
                new Object[0], null);
    }

    /** Runs the trigger ("folder:trigger"); the body may throw. */
    static Object trigger(StandInAgent agent, String name, StandInAgent.Body body) throws Throwable {
        return agent.invoke("webmethods.trigger.Trigger", "process", "()V", new WmObjects.Trigger(name),
                new Object[0], body);
    }

    public static void main(String[] args) throws Throwable {
        final StandInAgent agent = StandInAgent.start(profile(), System.getProperty("pbd", "webmethods.pbd"));
        for (final String arg : args) {
            final boolean fails = arg.endsWith("!");
            try {
                service(agent, "Flow", fails ? arg.substring(0, arg.length() - 1) : arg, () -> {
                    if (fails) {
                        throw new IllegalStateException("order rejected");
                    }
                    return null;
                });
            } catch (IllegalStateException expected) {
                // the service's own failure, reported by the agent
            }
        }
        aclCheck(agent, "guest", "orders:cancel", false);
        agent.frontend("Frontends|Apps|IS|URLs|Default", () -> {
            agent.IAgent_getComponentTracer().getCrossProcessDataCache().addParamOut("CallerTxnTraceId",
                    agent.IAgent_getComponentTracer().getCrossProcessDataCache().getStringParamOut("TxnTraceId"));
            return null;
        });
        JDBCConnectionPool jdbc = created(agent, new JDBCConnectionPool("shop:orders", 2, 10), kPool, "shop:orders", 2, 10);
        jdbc.checkOut();
        TMThreadPool threads = created(agent, new TMThreadPool("Default", 5, 50), kPool, "Default", 5, 50);
        threads.checkOut();
        WmManagedConnectionFactory factory = new WmManagedConnectionFactory("shop.db:orders");
        created(agent, new WmConnectionPool(factory, true, 1, 4), kJcaPool, factory, true, 1, 4).checkOut();
        adapterService(agent, "JDBCAdapter", "shop.db:orders", "shop.db:findOrder", IDataFactory.create());
        adapterNotification(agent, "shop.db:orders", "shop.db:orderInserted");
        trigger(agent, "shop:subscriptionTrigger", () -> null);
        Messaging.start(agent);
        TradingNetworks.start(agent);
        agent.tick(7500);
        System.out.print(agent.report());
    }
}
