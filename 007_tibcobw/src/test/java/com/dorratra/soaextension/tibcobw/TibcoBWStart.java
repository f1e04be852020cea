package com.dorratra.soaextension.tibcobw;

import com.tibco.pe.core.JobCreator;
import com.tibco.pe.core.JobPool;
import com.tibco.pe.hawk.HawkMethod;
import com.tibco.tibrv.TibrvQueue;

import standin.StandInAgent;

/**
 * The start of parts 006 and 007: the stand-in agent loads tibcobw006.pbd, tibcobw007.pbd, servlet.pbd
 * and both parts' services. With engine properties as arguments (tibco.domain=D name=N tibco.deployment=P)
 * the server is a TIBCO engine: the engine starts (its first BW method runs). With no arguments it
 * is not: a servlet call runs instead. In an engine it then runs two Hawk methods (status, process
 * starters), makes a job pool and a process starter with two jobs, one ended, and an RV queue with 5
 * events. Then the heartbeat runs twice, 3 s apart, and once more after 30 s (the monitors' frequency),
 * and it prints what the agent recorded. -Dlog.debug=true shows the debug lines too. Agent properties
 * given as -Dcom.dorratra...=value go to the profile (the Hawk monitors need
 * -Dcom.dorratra.soaextension.tibcobw.hawkmonitor.enabled=true).
 */
public class TibcoBWStart {

    /** The job watch holds process starters weakly: the engine keeps its own. */
    static JobCreator sCreator;

    public static void main(String[] args) throws Throwable {
        StandInAgent agent = TibcoBWAddonTest.startAgent("tibcobw007.pbd", "servlet.pbd");
        if (args.length == 0) {
            agent.call("org.example.HelloServlet", "service", "()V", null, null, null);
        } else {
            TibcoBWServicesTest.startEngine(agent, args);
            engineAtWork(agent);
        }
        agent.tick(3000);
        agent.tick(3000);
        agent.tick(30000);
        System.out.print(agent.report());
    }

    static void engineAtWork(StandInAgent agent) throws Throwable {
        HawkMethod[] hawk = { new HawkMethod.GetStatusMethod("Instance ID", "orders", "Uptime", 3600, "Total Errors", 2),
            new HawkMethod.GetProcessStartersMethod("Name", "orders.starter", "Status", "ACTIVE", "Created", 2) };
        for (final HawkMethod method : hawk) {
            agent.invoke(method.getClass().getName(), "onInvoke",
                    "(LCOM/TIBCO/hawk/ami/AmiParameterList;)LCOM/TIBCO/hawk/ami/AmiParameterList;", method,
                    new Object[] { null }, () -> method.onInvoke(null));
        }
        JobPool pool = new JobPool("Pool1", 4);
        agent.call("com.tibco.pe.core.JobPool", "<init>", "(Ljava/lang/String;I)V", pool, new Object[] { "Pool1", 4 }, null);
        JobCreator creator = sCreator = new JobCreator(pool, "orders", 10);
        agent.call("com.tibco.pe.core.JobCreator", "<init>", "(Lcom/tibco/pe/core/JobPool;Ljava/lang/String;I)V",
                creator, new Object[] { pool, "orders", 10 }, null);
        creator.createJob();
        creator.createJob();
        creator.endJob(false);
        Object[] events = { "e1", "e2", "e3", "e4", "e5" };
        agent.call("com.tibco.tibrv.TibrvQueue", "<init>", "(Ljava/lang/String;I[Ljava/lang/Object;)V",
                new TibrvQueue("orders.q", 0, events), new Object[] { "orders.q", 0, events }, null);
    }
}
