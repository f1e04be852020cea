package com.dorratra.soaextension.tibcobw;

import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.callProcess;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.config;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.eval;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.job;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.kJob;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.kMain;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.remove;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.run;
import static com.dorratra.soaextension.tibcobw.TibcoBWJobsTest.task;

import com.tibco.pe.core.Job;
import com.tibco.pe.core.Task;
import com.tibco.pe.core.Track;
import com.tibco.pe.plugin.Activity;
import com.tibco.pe.plugin.ActivityException;
import com.tibco.pe.plugin.CallProcessActivity;
import com.tibco.pe.plugin.LoopGroup;

import java.util.Properties;

import standin.StandInAgent;

/**
 * The start of the jobs of parts 006 and 007: the stand-in agent loads tibcobw006.pbd and the jobs'
 * directives file given (tibcobw006-jobs.pbd, tibcobw006-jobs-classic.pbd, tibcobw007-jobs-hc2.pbd or
 * tibcobw007-jobs.pbd; the first by default) and runs, in process Main, two jobs that call subprocess Sub (by its static name, then by
 * the name in the job's variable target) in a while loop, a task whose activity fails, and a job that
 * is killed while it runs Sub (007's classic tracers report no kill). It prints what the agent recorded.
 */
public class TibcoBWJobsStart {

    public static void main(String[] args) throws Throwable {
        StandInAgent agent = TibcoBWJobsTest.start(args.length == 0 ? "tibcobw006-jobs.pbd" : args[0]);
        Properties variables = new Properties();
        variables.setProperty("target", "/Sub");
        Task step = new Task("Loop", kMain);
        for (String xpath : new String[] {null, "$target"}) {
            Job job = job(1, variables, null);
            run(agent, job, () -> {
                for (boolean start : new boolean[] {true, false}) {
                    eval(agent, new LoopGroup(step, config("groupType", "while"), start), job, null);
                    if (start) {
                        callProcess(agent, job, "Sub");
                        eval(agent, new CallProcessActivity(step, "Sub", xpath), job, null);
                    }
                }
                Task query = new Task("Query", kMain);
                task(agent, query, job, () -> eval(agent, new Activity(query), job,
                        new ActivityException("no rows", "BW-JDBC-1", null, null)));
                return remove(agent, job);
            });
        }
        Job killed = job(3, variables, new Track("Main/Call Sub>Sub/Wait"));
        run(agent, killed, () -> callProcess(agent, killed, "Sub"));
        agent.invoke("com.tibco.pe.core.JobPool", "killJob", kJob, null, new Object[] {killed}, () -> remove(agent, killed));
        System.out.print(agent.report());
    }
}
