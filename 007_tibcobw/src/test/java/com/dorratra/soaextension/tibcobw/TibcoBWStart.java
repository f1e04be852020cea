package com.dorratra.soaextension.tibcobw;

import com.tibco.pe.core.Engine;
import com.tibco.pe.core.JobCreator;
import com.tibco.pe.core.JobPool;
import com.tibco.pe.hawk.HawkMethod;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvQueueGroup;
import com.tibco.tibrv.TibrvRvdTransport;

import standin.StandInAgent;

/**
 * The start of parts 006 and 007: the stand-in agent loads tibcobw006.pbd, tibcobw007.pbd, servlet.pbd
 * and both parts' services. With engine properties as arguments (tibco.domain=D name=N tibco.deployment=P)
 * the server is a TIBCO engine: the engine starts (its first BW method runs). With no arguments it
 * is not: a servlet call runs instead. In an engine it then runs one Hawk method of each kind, makes a
 * job pool and a process starter of process (the argument process=, default orders) with two jobs, two RV
 * queues and a queue group of both, dispatches an event and sends a message on a transport. Then the
 * heartbeat runs twice, 3 s apart, and once more after 30 s (the monitors' frequency); it prints the job
 * and RV metrics of that poll. A job ends in error and a queue is destroyed, the monitors poll once more,
 * and it prints what the agent recorded. -Dlog.debug=true shows the debug lines too. Agent properties
 * given as -Dcom.dorratra...=value go to the profile (the Hawk monitors need
 * -Dcom.dorratra.soaextension.tibcobw.hawkmonitor.enabled=true).
 */
public class TibcoBWStart {

    /** The job watch holds process starters weakly: the engine keeps its own. */
    static JobCreator sCreator;

    /** The queue destroyed before the last poll. */
    static TibrvQueue sAudit;

    public static void main(String[] args) throws Throwable {
        StandInAgent agent = TibcoBWAddonTest.startAgent("tibcobw007.pbd", "servlet.pbd");
        if (args.length == 0) {
            agent.call("org.example.HelloServlet", "service", "()V", null, null, null);
        } else {
            TibcoBWServicesTest.startEngine(agent, args);
            engineAtWork(agent, Engine.props.getProperty("process", "orders"));
        }
        agent.tick(3000);
        agent.tick(3000);
        agent.tick(30000);
        if (args.length > 0) {
            System.out.println("First poll:");
            for (String line : agent.report().split("\n")) {
                if (line.startsWith("  Tibco|Jobs|") || line.startsWith("  Tibco|Transports|")) {
                    System.out.println(line);
                }
            }
            sCreator.endJob(true);
            final TibrvQueue audit = sAudit;
            agent.invoke("com.tibco.tibrv.TibrvQueue", "destroy", "()V", audit, new Object[0], () -> {
                audit.destroy();
                return null;
            });
            agent.tick(30000);
        }
        System.out.print(agent.report());
    }

    static void engineAtWork(StandInAgent agent, String process) throws Throwable {
        JobPool pool = new JobPool("Pool1", 4);
        agent.call("com.tibco.pe.core.JobPool", "<init>", "(Ljava/lang/String;I)V", pool, new Object[] { "Pool1", 4 }, null);
        HawkMethod[] hawk = { new HawkMethod.GetStatusMethod("Instance ID", process, "Uptime", 3600, "Total Errors", 2),
            new HawkMethod.GetServiceInfosHAWKMethod("Process", process, "Operation", "placeOrder", "bindingName", "OrderBinding"),
            new HawkMethod.GetProcessesMethod("Id", 7, "Name", process + "-7", "Status", "Running"),
            new HawkMethod.GetProcessStartersMethod("Name", process + ".starter", "Status", "ACTIVE", "Created", 2),
            new HawkMethod.GetExecInfoMethod(pool, "Status", "ACTIVE", "Uptime", 3600, "Threads", 4),
            new HawkMethod.GetMemoryUsageMethod("TotalBytes", 1024, "FreeBytes", 512, "UsedBytes", 512),
            new HawkMethod.GetProcessDefsMethod("Name", process, "Starter", "JMS Queue Receiver", "Created", 2),
            new HawkMethod.GetActivitiesMethod("ProcessDefName", process, "Name", "Query", "ExecutionCount", 2) };
        for (HawkMethod method : hawk) {
            TibcoBWMonitorsTest.hawk(agent, method);
        }
        JobCreator creator = sCreator = new JobCreator(pool, process, 2);
        agent.call("com.tibco.pe.core.JobCreator", "<init>", "(Lcom/tibco/pe/core/JobPool;Ljava/lang/String;I)V",
                creator, new Object[] { pool, process, 2 }, null);
        creator.createJob();
        creator.createJob();
        Object[] events = { "e1", "e2", "e3", "e4", "e5" };
        final TibrvQueue orders = new TibrvQueue("orders.q", 0, events);
        agent.call("com.tibco.tibrv.TibrvQueue", "<init>", "(Ljava/lang/String;I[Ljava/lang/Object;)V",
                orders, new Object[] { "orders.q", 0, events }, null);
        Object[] audits = { "a1", "a2" };
        sAudit = new TibrvQueue("audit.q", 1, audits);
        agent.call("com.tibco.tibrv.TibrvQueue", "<init>", "(Ljava/lang/String;I[Ljava/lang/Object;)V",
                sAudit, new Object[] { "audit.q", 1, audits }, null);
        TibrvQueue[] queues = { orders, sAudit };
        agent.call("com.tibco.tibrv.TibrvQueueGroup", "<init>", "([Lcom/tibco/tibrv/TibrvQueue;)V",
                new TibrvQueueGroup(queues), new Object[] { queues }, null);
        agent.invoke("com.tibco.tibrv.TibrvQueue", "dispatch", "()Ljava/lang/Object;", orders, new Object[0], orders::dispatch);
        agent.call("com.tibco.tibrv.TibrvRvdTransport", "send", "(Ljava/lang/Object;)V", new TibrvRvdTransport(),
                new Object[] { "order placed" }, null);
    }
}
