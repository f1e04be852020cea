package com.dorratra.soaextension.tibcobw;

import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.callProcess;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.config;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.eval;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.kJob;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.remove;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.run;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.task;

import com.tibco.pe.core.Job;
import com.tibco.pe.core.Task;
import com.tibco.pe.core.Track;
import com.tibco.pe.core.Workflow;
import com.tibco.pe.plugin.Activity;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.CallCustomProcessActivity;
import com.tibco.pe.plugin.CallProcessActivity;
import com.tibco.pe.plugin.CriticalSectionGroup;
import com.tibco.pe.plugin.LoopGroup;
import com.tibco.pe.plugin.ProcessGroup;
import com.tibco.pe.plugin.TransactionGroup;

import java.util.Properties;

import standin.StandInAgent;

/**
 * The start of the jobs of parts 006 and 007: the stand-in agent loads tibcobw006.pbd and the jobs'
 * directives file given (tibcobw006-jobs.pbd, tibcobw006-jobs-classic.pbd, tibcobw007-jobs-hc2.pbd or
 * tibcobw007-jobs.pbd; the first by default). Then come the process, the subprocess, the subprocess
 * named in the job's variable target and the custom subprocess (Main, Sub, Audit and Custom by
 * default). In the process, two jobs call the subprocess (by its static name, then by the name in
 * target) in a while loop and run a task whose activity fails; a job runs a process group, a JDBC
 * transaction group and a critical section and calls the custom subprocess; a job is killed while it
 * runs the subprocess (007's classic tracers report no kill). It prints what the agent recorded.
 */
public class TibcoBWJobsStart {

    public static void main(String[] args) throws Throwable {
        StandInAgent agent = TibcoBWJobsTest.start(args.length == 0 ? "tibcobw006-jobs.pbd" : args[0]);
        Workflow process = new Workflow(args.length > 1 ? args[1] : "Main");
        String sub = args.length > 2 ? args[2] : "Sub";
        String target = args.length > 3 ? args[3] : "Audit";
        String custom = args.length > 4 ? args[4] : "Custom";
        Properties variables = new Properties();
        variables.setProperty("target", "/" + target);
        Task step = new Task("Loop", process);
        for (String xpath : new String[] {null, "$target"}) {
            Job job = new Job(1, process, "HTTP Receiver", variables, null);
            run(agent, job, () -> {
                for (boolean start : new boolean[] {true, false}) {
                    eval(agent, new LoopGroup(step, config("groupType", "while"), start), job, null);
                    if (start) {
                        callProcess(agent, job, xpath == null ? sub : target);
                        eval(agent, new CallProcessActivity(step, sub, xpath), job, null);
                    }
                }
                Task query = new Task("Query", process);
                task(agent, query, job, () -> eval(agent, new Activity(query), job,
                        new ActivityException("no rows", "BW-JDBC-1", null, null)));
                return remove(agent, job);
            });
        }
        Job grouped = new Job(2, process, "HTTP Receiver", variables, null);
        run(agent, grouped, () -> {
            for (boolean start : new boolean[] {true, false}) {
                eval(agent, new ProcessGroup(step, null, start), grouped, null);
                eval(agent, new TransactionGroup(step, config("transactionType", "JDBCTransaction"), start), grouped, null);
                eval(agent, new CriticalSectionGroup(step, null, start, "lock of " + process.getName()), grouped, null);
            }
            callProcess(agent, grouped, custom);
            eval(agent, new CallCustomProcessActivity(step, custom), grouped, null);
            return remove(agent, grouped);
        });
        Job killed = new Job(3, process, "HTTP Receiver", variables, new Track(process.getName() + "/Call " + sub + ">" + sub + "/Wait"));
        run(agent, killed, () -> callProcess(agent, killed, sub));
        agent.invoke("com.tibco.pe.core.JobPool", "killJob", kJob, null, new Object[] {killed}, () -> remove(agent, killed));
        System.out.print(agent.report());
    }
}
