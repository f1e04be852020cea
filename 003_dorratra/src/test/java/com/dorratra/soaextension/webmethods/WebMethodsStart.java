package com.dorratra.soaextension.webmethods;

import com.wm.adk.connection.WmManagedConnectionFactory;
import com.wm.app.b2b.server.TMThreadPool;
import com.wm.app.b2b.server.jca.WmConnectionPool;
import com.wm.app.jdbc.JDBCConnectionPool;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import standin.StandInAgent;
import standin.ThreadState;

/**
 * The start: the stand-in agent loads webmethods.pbd (or the file given with -Dpbd) and 003's agent
 * service, runs the services given as arguments ("folder:service" a flow service, "java:folder:service" a
 * Java service; a name ending in "!" throws), a Java service whose server component (Dispatch.run) fails,
 * an ACL check that answers false and one that throws, and one transaction whose caller id is its own, and
 * prints what it recorded. The service filter reads the wmExtension.config shipped with 003. Then the
 * server creates two JDBC pools, a thread pool and an adapter connection pool, runs an adapter service, an
 * adapter notification and the triggers; a heartbeat reports the pools and the second JDBC pool is closed.
 * Messaging.start and TradingNetworks.start then carry correlation ids through the dispatcher, JMS and
 * Universal Messaging and let Trading Networks process two documents; the last heartbeat reports the pools.
 * Arguments "name=value" give the names the start uses (see main); system properties whose names start
 * with introscope., com.dorratra. or log. go into the agent's profile.
 */
public class WebMethodsStart {

    static final String kInvoke = "(Lcom/wm/data/IData;)Lcom/wm/data/IData;";
    static final String kCheck = "(Ljava/lang/String;Ljava/lang/String;)Z";

    /** The agent's profile: the common directory holds wmExtension.config; agent properties given as -D. */
    static Properties profile() throws Exception {
        Properties profile = new Properties();
        profile.setProperty("introscope.agent.common.directory",
                new File(WebMethodsStart.class.getResource("/wmExtension.config").toURI()).getParent());
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("introscope.") || key.startsWith("com.dorratra.") || key.startsWith("log.")) {
                profile.setProperty(key, System.getProperty(key));
            }
        }
        return profile;
    }

    /** The start's arguments "name=value", by name. */
    static final Map<String, List<String>> kGiven = new HashMap<String, List<String>>();

    /** Keeps the arguments "name=value" in kGiven. */
    static void keep(String[] args) {
        for (String arg : args) {
            if (arg.contains("=")) {
                String name = arg.substring(0, arg.indexOf('='));
                if (!kGiven.containsKey(name)) {
                    kGiven.put(name, new ArrayList<String>());
                }
                kGiven.get(name).add(arg.substring(arg.indexOf('=') + 1));
            }
        }
    }

    /** The last value given for the name, or the default. */
    static String given(String name, String byDefault) {
        List<String> values = kGiven.get(name);
        return values == null ? byDefault : values.get(values.size() - 1);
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

    /**
     * Arguments: services ("folder:service", "java:folder:service", "!" at the end throws), and names:
     * trigger= (each one run; default shop:subscriptionTrigger), jdbc= (default shop:orders), closed= (the JDBC
     * pool closed after the first heartbeat, default shop:audit), threads= (default Default), connection= (the
     * adapters' connection pool, default shop.db:orders), dispatch= (the Java service whose server component
     * fails, default orders.util:route), acl= (the service of the ACL checks, default orders:cancel),
     * receive= (the service of the dispatcher message and server session, default orders:receive), topic=
     * (the Universal Messaging topic, default orders).
     */
    public static void main(String[] args) throws Throwable {
        keep(args);
        final StandInAgent agent = StandInAgent.start(profile(), System.getProperty("pbd", "webmethods.pbd"));
        for (final String arg : args) {
            if (arg.contains("=")) {
                continue;
            }
            final boolean fails = arg.endsWith("!");
            final boolean java = arg.startsWith("java:");
            try {
                service(agent, java ? "Java" : "Flow", arg.substring(java ? 5 : 0, arg.length() - (fails ? 1 : 0)), () -> {
                    if (fails) {
                        throw new IllegalStateException("order rejected");
                    }
                    return null;
                });
            } catch (IllegalStateException expected) {
                // the service's own failure, reported by the agent
            }
        }
        final String[] blamed = new String[1];
        service(agent, "Java", given("dispatch", "orders.util:route"), () -> {
            try {
                agent.invoke("webmethods.server.Dispatch", "run", "()V", null, new Object[0], () -> {
                    blamed[0] = ThreadState.get().getCurrentComponent();
                    throw new IllegalStateException("no route");
                });
            } catch (IllegalStateException expected) {
                // the server component's failure, which the service handles
            }
            return null;
        });
        System.out.println("Blamed while the server component ran: " + blamed[0]);
        String acl = given("acl", "orders:cancel");
        aclCheck(agent, "guest", acl, false);
        try {
            agent.invoke("webmethods.service.ACL", "check", kCheck, null, new Object[] {"guest", acl}, () -> {
                throw new SecurityException("no user");
            });
        } catch (SecurityException expected) {
            // the check's failure, reported by the agent
        }
        agent.frontend("Frontends|Apps|IS|URLs|Default", () -> {
            agent.IAgent_getComponentTracer().getCrossProcessDataCache().addParamOut("CallerTxnTraceId",
                    agent.IAgent_getComponentTracer().getCrossProcessDataCache().getStringParamOut("TxnTraceId"));
            return null;
        });
        String pool = given("jdbc", "shop:orders");
        created(agent, new JDBCConnectionPool(pool, 2, 10), kPool, pool, 2, 10).checkOut();
        String closed = given("closed", "shop:audit");
        created(agent, new JDBCConnectionPool(closed, 1, 4), kPool, closed, 1, 4);
        String threadPool = given("threads", "Default");
        created(agent, new TMThreadPool(threadPool, 5, 50), kPool, threadPool, 5, 50).checkOut();
        String connection = given("connection", "shop.db:orders");
        WmManagedConnectionFactory factory = new WmManagedConnectionFactory(connection);
        created(agent, new WmConnectionPool(factory, true, 1, 4), kJcaPool, factory, true, 1, 4).checkOut();
        adapterService(agent, "JDBCAdapter", connection, "shop.db:findOrder", IDataFactory.create());
        adapterNotification(agent, connection, "shop.db:orderInserted");
        for (String trigger : kGiven.getOrDefault("trigger", Arrays.asList("shop:subscriptionTrigger"))) {
            trigger(agent, trigger, () -> null);
        }
        agent.tick(7500);
        for (String line : agent.report().split("\n")) {
            if (line.contains("|JDBC Connection Pools|")) {
                System.out.println("First heartbeat: " + line.trim());
            }
        }
        closeJdbcPool(agent, closed);
        Messaging.start(agent, given("receive", "orders:receive"), given("topic", "orders"));
        TradingNetworks.start(agent);
        agent.tick(7500);
        System.out.print(agent.report());
    }
}
