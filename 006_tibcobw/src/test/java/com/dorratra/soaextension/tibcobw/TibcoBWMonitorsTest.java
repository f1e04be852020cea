/*
 * Drives the BW engine's monitors through an agent loaded with tibcobw006.pbd. Each test first
 * calls startEngine, which starts the agent and then runs Engine.start through it. The test then
 * runs instrumented calls through the agent: Hawk microagent methods, job creators and pools, or
 * RV queue dispatch and transport send. Finally it advances the heartbeat with tick and reads the
 * reported metrics from the agent's data accumulator factory. The block helper builds the flat
 * name/value rows that each Hawk method is constructed with and answers from.
 */
package com.dorratra.soaextension.tibcobw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import COM.TIBCO.hawk.ami.AmiParameterList;

import com.tibco.pe.core.Engine;
import com.tibco.pe.core.JobCreator;
import com.tibco.pe.core.JobPool;
import com.tibco.pe.hawk.HawkMethod;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Part 006's Hawk, job statistics and RV jobs through tibcobw006.pbd and its services, on heartbeat ticks. */
class TibcoBWMonitorsTest {

    /**
     * Prefix of the Hawk monitor's profile keys; the Hawk test sets enabled=true and
     * processes=false, so no metrics are expected under the Processes path.
     */
    static final String kHawk = "com.dorratra.soaextension.tibcobw.hawkmonitor.";

    /** Starts the agent on the profile (name=value) and the engine, whose start is the first BW method run. */
    static StandInAgent startEngine(String... properties) throws Throwable {
        Properties profile = new Properties();
        for (String property : properties) {
            // Splits at the first '=', so "x=a=b" gives key x and value a=b; a property with no
            // '=' makes indexOf return -1 and substring throw.
            profile.setProperty(property.substring(0, property.indexOf('=')), property.substring(property.indexOf('=') + 1));
        }
        StandInAgent agent = StandInAgent.start(profile, "tibcobw006.pbd");
        // Engine.props is static and shared by every test in the JVM, so it is replaced with an
        // empty set before the engine's start is traced.
        Engine.props = new Engine.EngineProperties();
        agent.call("com.tibco.pe.core.Engine", "start", "()V", null, null, null);
        return agent;
    }

    /** A block of a Hawk answer: its name, then fields 1 to size - 1 whose values are the name and the number. */
    static List<Object> block(String name, int size) {
        // Alternating name/value entries: block("orders", 4) gives Name, orders, Field1, orders1,
        // Field2, orders2, Field3, orders3, which is eight entries for four fields.
        List<Object> rows = new ArrayList<Object>();
        rows.add("Name");
        rows.add(name);
        for (int i = 1; i < size; i++) {
            rows.add("Field" + i);
            rows.add(name + i);
        }
        return rows;
    }

    /** The engine's Hawk microagent runs the method (with no arguments), traced as the Hawk kind it is. */
    static void hawk(StandInAgent agent, final HawkMethod method) throws Throwable {
        Class<?> kind = method.getClass();
        // Climbs to the direct subclass of HawkMethod, so PolledGetStatusMethod is traced under
        // GetStatusMethod's class name; method must be a strict subclass of HawkMethod.
        while (kind.getSuperclass() != HawkMethod.class) {
            kind = kind.getSuperclass();
        }
        // The lambda is the traced body: it runs the real onInvoke with a null argument list while
        // the agent traces the call.
        agent.invoke(kind.getName(), "onInvoke",
                "(LCOM/TIBCO/hawk/ami/AmiParameterList;)LCOM/TIBCO/hawk/ami/AmiParameterList;", method,
                new Object[] { null }, () -> method.onInvoke(null));
    }

    /** A status method that counts how often it answers. */
    static class PolledGetStatusMethod extends HawkMethod.GetStatusMethod {
        /**
         * Counts every onInvoke call, including traced ones; the test zeroes it before ticking so
         * that only heartbeat polls are counted.
         */
        int polls;

        PolledGetStatusMethod(Object... namesAndValues) {
            super(namesAndValues);
        }

        @Override
        public AmiParameterList onInvoke(AmiParameterList arguments) {
            // Counted before delegating, so a call is counted even if the parent's answer fails.
            polls++;
            return super.onInvoke(arguments);
        }
    }

    @Test
    void hawkAnswersAreReportedUnderTheirProcesses() throws Throwable {
        StandInAgent agent = startEngine(kHawk + "enabled=true", kHawk + "processes=false");
        // Two status answers for different names are both kept: billing's Field3 is asserted even
        // though orders answered first.
        hawk(agent, new HawkMethod.GetStatusMethod(block("orders", 4).toArray()));
        hawk(agent, new HawkMethod.GetStatusMethod(block("billing", 4).toArray()));
        // One services answer holding two nine-field blocks; each block is reported under its own
        // name below ServicesInfo.
        List<Object> services = block("orders", 9);
        services.addAll(block("billing", 9));
        hawk(agent, new HawkMethod.GetServiceInfosHAWKMethod(services.toArray()));
        hawk(agent, new HawkMethod.GetProcessesMethod(block("job1", 11).toArray()));
        List<Object> starters = block("starter", 11);
        // Six starter blocks of 11 fields in a single answer; the last block's (s5) Field10 is
        // asserted, so every block through the end is reported.
        for (int s = 1; s <= 5; s++) {
            starters.addAll(block("s" + s, 11));
        }
        hawk(agent, new HawkMethod.GetProcessStartersMethod(starters.toArray()));
        // an empty counter from Hawk (not the interned literal) counts as 0
        PolledGetStatusMethod payments = new PolledGetStatusMethod("Name", "payments", "Uptime", new String(""));
        hawk(agent, payments);
        hawk(agent, payments);
        // Zeroed after the two traced runs; the 30000 tick must then poll this method exactly
        // once, although it was run twice.
        payments.polls = 0;
        agent.tick(30000);
        assertEquals(1, payments.polls, "a method run twice is polled once");

        // The whole metric dump serves as the failure message of the string assertions.
        String metrics = agent.IAgent_getDataAccumulatorFactory().getStrings().toString();
        assertEquals("billing3", agent.IAgent_getDataAccumulatorFactory().getString("Tibco|Hawk Metrics|Status|billing:Field3"), metrics);
        assertEquals("orders8", agent.IAgent_getDataAccumulatorFactory().getString("Tibco|Hawk Metrics|ServicesInfo|orders:Field8"), metrics);
        assertEquals("billing8", agent.IAgent_getDataAccumulatorFactory().getString("Tibco|Hawk Metrics|ServicesInfo|billing:Field8"), metrics);
        assertEquals("starter10", agent.IAgent_getDataAccumulatorFactory().getString("Tibco|Hawk Metrics|ProcessStarters|starter:Field10"), metrics);
        assertEquals("s510", agent.IAgent_getDataAccumulatorFactory().getString("Tibco|Hawk Metrics|ProcessStarters|s5:Field10"), metrics);
        assertEquals(Long.valueOf(0), agent.IAgent_getDataAccumulatorFactory().getValue("Tibco|Hawk Metrics|Status|payments:Uptime"), agent.report());
        // No block may be reported under a null name, and processes=false keeps the
        // GetProcessesMethod answer out of the Processes path.
        assertFalse(metrics.contains("|null:") || metrics.contains("|Processes|"), metrics);
    }

    @Test
    void jobCreatorsAndPoolsFollowTheirState() throws Throwable {
        StandInAgent agent = startEngine();
        JobPool pool = new JobPool("Pool1", 2);
        // The objects are built directly, and then their constructors are run through the agent
        // with the same arguments, so the traced constructor sees these very instances.
        agent.call("com.tibco.pe.core.JobPool", "<init>", "(Ljava/lang/String;I)V", pool, new Object[] { "Pool1", 2 }, null);
        JobCreator creator = new JobCreator(pool, "orders", 3);
        agent.call("com.tibco.pe.core.JobCreator", "<init>", "(Lcom/tibco/pe/core/JobPool;Ljava/lang/String;I)V",
                creator, new Object[] { pool, "orders", 3 }, null);
        // Three jobs against a pool sized 2: after a 1000 tick the starter is Flow-Controlled,
        // with 3 running for the starter and 2 active in the pool.
        creator.createJob();
        creator.createJob();
        creator.createJob();
        agent.tick(1000);
        assertEquals("Flow-Controlled", agent.IAgent_getDataAccumulatorFactory().getString("Tibco|Jobs|Pool1|orders:Process Starter State"), agent.report());
        assertEquals(3L, agent.IAgent_getDataAccumulatorFactory().getValue("Tibco|Jobs|Pool1|orders:Running Jobs"));
        assertEquals(2L, agent.IAgent_getDataAccumulatorFactory().getValue("Tibco|Jobs|Pool1:Active Jobs in Jobpool"));

        // One job ends successfully and the pool is suspended; after 30000 the starter is Active
        // again, with 1 completed, the pool's running count at 3 and no errors.
        creator.endJob(true);
        pool.suspend();
        agent.tick(30000);
        assertEquals("Active", agent.IAgent_getDataAccumulatorFactory().getString("Tibco|Jobs|Pool1|orders:Process Starter State"), agent.report());
        assertEquals(1L, agent.IAgent_getDataAccumulatorFactory().getValue("Tibco|Jobs|Pool1|orders:Completed Jobs"));
        assertEquals(3L, agent.IAgent_getDataAccumulatorFactory().getValue("Tibco|Jobs|Pool1:Running Jobs in Jobpool"), agent.report());
        assertEquals(0L, agent.IAgent_getDataAccumulatorFactory().getValue("Tibco|Jobs|Pool1:Job Error Count in Jobpool"));
    }

    @Test
    void rvQueuesAndTransportsAreNamed() throws Throwable {
        StandInAgent agent = startEngine();
        TibrvQueue queue = new TibrvQueue("orders.q", 0, "event");
        // dispatch is traced with its real body, and send is traced with no body; each counts one
        // response, under the queue name and under Reliable respectively.
        agent.invoke("com.tibco.tibrv.TibrvQueue", "dispatch", "()Ljava/lang/Object;", queue, new Object[0], queue::dispatch);
        agent.call("com.tibco.tibrv.TibrvRvdTransport", "send", "(Ljava/lang/Object;)V", new TibrvRvdTransport(),
                new Object[] { "message" }, null);
        assertEquals(1L, agent.IAgent_getDataAccumulatorFactory().getValue("Tibco|Transports|RV|Queues|orders.q:Responses Per Interval"), agent.report());
        assertEquals(1L, agent.IAgent_getDataAccumulatorFactory().getValue("Tibco|Transports|RV|Reliable:Responses Per Interval"), agent.report());
    }
}
