/*
 * Drives engine job lifecycles through the agent for each of part 006's and 007's job directive
 * files, then checks the resulting process, subprocess, group, activity and task metrics, error
 * snapshots and trace components. Helpers wrap each engine entry point in agent.invoke or
 * agent.call with its JVM descriptor: run for JobCourier.execute, remove for JobPool.removeJob,
 * plus callProcess, eval and task. A job's run passes run a body that does the job's work and
 * mostly ends with remove, so the agent sees the start, the inner calls and the end nested in that
 * order.
 */
package com.dorratra.soaextension.tibcobw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandInAgent;

/**
 * Process, subprocess, activity, group and task metrics of parts 006 and 007 (both built here, 007
 * depending on 006), through each part's directives, hc2 and classic, as the agent joins them.
 */
class TibcoBWJobsTest {

    /**
     * Every job built by job() runs in process Main, which is why metrics are read under
     * Tibco|Processes|Main.
     */
    static final Workflow kMain = new Workflow("Main");
    /**
     * This is the descriptor of a void method taking one Job, shared by execute, removeJob,
     * killJob and eval.
     */
    static final String kJob = "(Lcom/tibco/pe/core/Job;)V";

    static StandInAgent start(String directives) throws Exception {
        Properties profile = new Properties();
        // names.cache is turned on for every run, and only tibcobw006.pbd plus the directives
        // under test are loaded.
        profile.setProperty("names.cache", "true");
        return StandInAgent.start(profile, "tibcobw006.pbd", directives);
    }

    static Job job(long id, Properties attributes, Track track) {
        // Every job comes from an HTTP Receiver starter; attributes carry job variables such as
        // target, and a track is given only to the jobs killed below, to place them in Sub.
        return new Job(id, kMain, "HTTP Receiver", attributes, track);
    }

    /** One run of the job in the engine's job courier. */
    static void run(StandInAgent agent, Job job, StandInAgent.Body body) throws Throwable {
        // The body runs inside the intercepted execute, so whatever it calls nests within this
        // run.
        agent.invoke("com.tibco.pe.core.JobCourier", "execute", kJob, null, new Object[] {job}, body);
    }

    /** The engine removes the job at its end. */
    static Object remove(StandInAgent agent, Job job) throws Throwable {
        // A null body means removeJob is only intercepted and reported, with no work of its own.
        return agent.call("com.tibco.pe.core.JobPool", "removeJob", kJob, null, new Object[] {job}, null);
    }

    static Object callProcess(StandInAgent agent, Job job, String name) throws Throwable {
        // The job is the target and the subprocess name the only argument; that name becomes the
        // businessprocess of this call's trace component.
        return agent.call("com.tibco.pe.core.Job", "callProcess", "(Ljava/lang/String;)V", job, new Object[] {name}, null);
    }

    /** An activity (or group) runs in the job; it fails when error is given. */
    static Object eval(StandInAgent agent, Object activity, Job job, Throwable error) throws Throwable {
        // The activity's runtime class is the intercepted class, so each group or activity subtype
        // is reported under its own name. A given error is thrown from inside the body, so the
        // agent sees that eval fail.
        return agent.invoke(activity.getClass().getName(), "eval", kJob, activity, new Object[] {job}, () -> {
            if (error != null) {
                throw error;
            }
            return null;
        });
    }

    /** A task runs in the job; the engine handles its failure (handleError) and the job goes on. */
    static void task(StandInAgent agent, Task task, Job job, StandInAgent.Body body) throws Throwable {
        // An ActivityException from the task is caught and passed to handleError with a null
        // middle argument, so the run goes on to later tasks; any other throwable propagates and
        // ends the run.
        try {
            agent.invoke("com.tibco.pe.core.Task", "eval", kJob, task, new Object[] {job}, body);
        } catch (ActivityException e) {
            agent.call("com.tibco.pe.core.Task", "handleError", "(Lcom/tibco/pe/core/Job;Ljava/lang/Object;Ljava/lang/Throwable;)V",
                    task, new Object[] {job, null, e}, null);
        }
    }

    static XiNode config(String setting, String value) {
        // This builds a config element with one child element named by setting and holding value,
        // e.g. groupType=while for the loop group.
        return new XiNode.Node("element", ExpandedName.makeName("config"), null)
                .appendChild(new XiNode.Node("element", ExpandedName.makeName(setting), value));
    }

    static Long value(StandInAgent agent, String metric) {
        return agent.IAgent_getDataAccumulatorFactory().getValue(metric);
    }

    static boolean snapshot(StandInAgent agent, String message) {
        // A snapshot matches when it ends with ": " and the message, so the message includes the
        // metric path and text, e.g. "Tibco|Processes|Main: no rows".
        return agent.getErrorSnapshots().stream().anyMatch(s -> s.endsWith(": " + message));
    }

    /** The business process each call of the method gave its trace component, in order. */
    static List<Object> businessProcesses(StandInAgent agent, String... methods) {
        // Components are kept in recording order and filtered by resource, which is the class name
        // plus the method, so each intercepted call of a listed method yields one entry.
        return agent.getTraceComponents().stream().filter(c -> Arrays.asList(methods).contains(c.getResource()))
                .map(c -> c.getParameters().get("businessprocess")).collect(Collectors.toList());
    }

    @ParameterizedTest
    @ValueSource(strings = {"tibcobw006-jobs.pbd", "tibcobw006-jobs-classic.pbd", "tibcobw007-jobs-hc2.pbd", "tibcobw007-jobs.pbd"})
    void processMetrics(String directives) throws Throwable {
        StandInAgent agent = start(directives);
        // Each job runs twice and only the second run removes it, so two jobs give 2 process
        // responses and 4 execute traces, all labelled Main.
        for (Job job : new Job[] {job(1, null, null), job(2, null, null)}) {
            run(agent, job, () -> null);
            run(agent, job, () -> remove(agent, job));
        }
        assertEquals(Long.valueOf(2), value(agent, "Tibco|Processes|Main:Responses Per Interval"), agent.report());
        // Concurrency is back to 0 only because both jobs were removed.
        assertEquals(Long.valueOf(0), value(agent, "Tibco|Processes|Main:Concurrent Invocations"), agent.report());
        assertEquals(Arrays.asList("Main", "Main", "Main", "Main"),
                businessProcesses(agent, "com.tibco.pe.core.JobCourier.execute"), agent.report());
    }

    /** A job waiting in its subprocess Sub is killed: the kill removes it (not reported by 007's classic tracers). */
    @ParameterizedTest
    @ValueSource(strings = {"tibcobw006-jobs.pbd", "tibcobw006-jobs-classic.pbd", "tibcobw007-jobs-hc2.pbd"})
    void killedJobs(String directives) throws Throwable {
        StandInAgent agent = start(directives);
        Job killed = job(3, null, new Track("Main/Call Sub>Sub/Wait"));
        // This run returns without removing the job, which sits in Sub, so Main holds one
        // concurrent invocation until the kill.
        run(agent, killed, () -> callProcess(agent, killed, "Sub"));
        assertEquals(Long.valueOf(1), value(agent, "Tibco|Processes|Main:Concurrent Invocations"), agent.report());
        // killJob runs remove as its body, so the kill both ends the job and is reported:
        // concurrency drops to 0, Main gets one error, and both Main and Sub get a Process Killed
        // snapshot.
        agent.invoke("com.tibco.pe.core.JobPool", "killJob", kJob, null, new Object[] {killed}, () -> remove(agent, killed));
        assertEquals(Long.valueOf(0), value(agent, "Tibco|Processes|Main:Concurrent Invocations"), agent.report());
        assertEquals(Long.valueOf(1), value(agent, "Tibco|Processes|Main:Errors Per Interval"), agent.report());
        assertTrue(snapshot(agent, "Tibco|Processes|Main:Process Killed"), agent.report());
        assertTrue(snapshot(agent, "Tibco|Processes|Subprocesses|Sub:Process Killed"), agent.report());
        // Sub's response time only has to exist and be non-negative.
        assertTrue(value(agent, "Tibco|Processes|Subprocesses|Sub:Average Response Time (ms)") >= 0, agent.report());
    }

    /** A job killed in its subprocess before that subprocess was ever started is still reported. */
    @ParameterizedTest
    @ValueSource(strings = {"tibcobw006-jobs.pbd", "tibcobw006-jobs-classic.pbd", "tibcobw007-jobs-hc2.pbd"})
    void killedJobsWhoseSubprocessNeverStarted(String directives) throws Throwable {
        StandInAgent agent = start(directives);
        Job killed = job(6, null, new Track("Main/Call Sub>Sub/Wait"));
        // Here the run never calls callProcess, yet the track still places the job in Sub; the
        // kill must still be reported on Main.
        run(agent, killed, () -> null);
        agent.invoke("com.tibco.pe.core.JobPool", "killJob", kJob, null, new Object[] {killed}, () -> remove(agent, killed));
        assertEquals(Long.valueOf(0), value(agent, "Tibco|Processes|Main:Concurrent Invocations"), agent.report());
        assertTrue(snapshot(agent, "Tibco|Processes|Main:Process Killed"), agent.report());
    }

    /** Each error the job handles in one run is reported on the process, not only the first. */
    @ParameterizedTest
    @ValueSource(strings = {"tibcobw006-jobs.pbd", "tibcobw006-jobs-classic.pbd", "tibcobw007-jobs-hc2.pbd", "tibcobw007-jobs.pbd"})
    void everyHandledErrorOfARun(String directives) throws Throwable {
        StandInAgent agent = start(directives);
        Job job = job(7, null, null);
        // Two tasks fail in one run, each with its own message; the snapshot for "second" shows a
        // later handled error is reported too, not only the first.
        run(agent, job, () -> {
            for (String error : new String[] {"first", "second"}) {
                Task query = new Task(error, kMain);
                task(agent, query, job, () -> eval(agent, new Activity(query), job, new ActivityException(error, "BW-1", null, null)));
            }
            return remove(agent, job);
        });
        assertTrue(snapshot(agent, "Tibco|Processes|Main: second"), agent.report());
    }

    @ParameterizedTest
    @ValueSource(strings = {"tibcobw006-jobs.pbd", "tibcobw006-jobs-classic.pbd", "tibcobw007-jobs-hc2.pbd", "tibcobw007-jobs.pbd"})
    void subprocessesByStaticAndDynamicNames(String directives) throws Throwable {
        StandInAgent agent = start(directives);
        Properties variables = new Properties();
        // The dynamic call below names Default statically, but its $target expression picks this
        // variable, so Audit is the subprocess that runs.
        variables.setProperty("target", "/Audit");
        Job job = job(4, variables, null);
        Task call = new Task("Call", kMain);
        // Each entry pairs the name given to Job.callProcess with the activity that makes the
        // call: Sub twice by static name, Audit through $target, and Custom through a custom
        // process call.
        Object[][] calls = {
            {"Sub", new CallProcessActivity(call, "Sub", null)},
            {"Sub", new CallProcessActivity(call, "Sub", null)},
            {"Audit", new CallProcessActivity(call, "Default", "$target")},
            {"Custom", new CallCustomProcessActivity(call, "Custom")},
        };
        for (Object[] subprocess : calls) {
            callProcess(agent, job, (String) subprocess[0]);
            eval(agent, subprocess[1], job, null);
        }
        assertEquals(Long.valueOf(2), value(agent, "Tibco|Processes|Subprocesses|Sub:Responses Per Interval"), agent.report());
        assertEquals(Long.valueOf(0), value(agent, "Tibco|Processes|Subprocesses|Sub:Concurrent Invocations"), agent.report());
        assertEquals(Long.valueOf(1), value(agent, "Tibco|Processes|Subprocesses|Audit:Responses Per Interval"), agent.report());
        assertEquals(Long.valueOf(1), value(agent, "Tibco|Processes|Subprocesses|Custom:Responses Per Interval"), agent.report());
        // Each call yields two components, one for Job.callProcess and one for the activity's
        // eval, both labelled with the subprocess actually run. That gives eight entries, with
        // Audit in place of Default.
        assertEquals(Arrays.asList("Sub", "Sub", "Sub", "Sub", "Audit", "Audit", "Custom", "Custom"),
                businessProcesses(agent, "com.tibco.pe.core.Job.callProcess", "com.tibco.pe.plugin.CallProcessActivity.eval",
                        "com.tibco.pe.plugin.CallCustomProcessActivity.eval"), agent.report());
    }

    @ParameterizedTest
    @ValueSource(strings = {"tibcobw006-jobs.pbd", "tibcobw006-jobs-classic.pbd", "tibcobw007-jobs-hc2.pbd", "tibcobw007-jobs.pbd"})
    void activitiesGroupsAndTasks(String directives) throws Throwable {
        StandInAgent agent = start(directives);
        Job job = job(5, null, null);
        Task step = new Task("Step", kMain);
        // The exception's data is the fragment's first child, the document holding reason, so the
        // table element is not part of it.
        XiNode data = new XiNode.Node("fragment", null, null)
                .appendChild(new XiNode.Node("document", null, null)
                        .appendChild(new XiNode.Node("element", ExpandedName.makeName("reason"), "no rows")))
                .appendChild(new XiNode.Node("element", ExpandedName.makeName("table"), "ORDERS"));
        run(agent, job, () -> {
            // Each group is evaluated once with start true and once with false, giving one Start
            // and one End, or one lock and one unlock, response per group.
            for (boolean start : new boolean[] {true, false}) {
                eval(agent, new ProcessGroup(step, null, start), job, null);
                eval(agent, new LoopGroup(step, config("groupType", "while"), start), job, null);
                eval(agent, new TransactionGroup(step, config("transactionType", "JDBCTransaction"), start), job, null);
                eval(agent, new CriticalSectionGroup(step, null, start, "lock of Main"), job, null);
            }
            // A task runs its activity, which fails.
            Task query = new Task("Query", kMain);
            Throwable noRows = new ActivityException("no rows", "BW-JDBC-1", (XiNode) data.getChildren().next(), null);
            task(agent, query, job, () -> eval(agent, new Activity(query), job, noRows));
            return remove(agent, job);
        });
        // The loop group configured as while is named While_true, and the critical section is
        // named Single Group with lock and unlock.
        for (String group : new String[] {"Group|Start", "Group|End", "While_true|Start", "While_true|End", "JDBC Transaction|Start",
                "JDBC Transaction|End", "Critical Section|Single Group|lock", "Critical Section|Single Group|unlock"}) {
            assertEquals(Long.valueOf(1), value(agent, "Tibco|Groups|" + group + ":Responses Per Interval"), agent.report());
        }
        // The one failing activity counts as an error under Activities and under Main's Tasks. Its
        // message reaches snapshots on the task and on Main, while the activity's own snapshot is
        // checked only by prefix.
        assertEquals(Long.valueOf(1), value(agent, "Tibco|Activities|Query:Errors Per Interval"), agent.report());
        assertEquals(Long.valueOf(1), value(agent, "Tibco|Processes|Main|Tasks|Query:Errors Per Interval"), agent.report());
        assertTrue(agent.getErrorSnapshots().stream().anyMatch(s -> s.startsWith("Tibco|Activities|Query: ")), agent.report());
        assertTrue(snapshot(agent, "Tibco|Processes|Main|Tasks|Query: no rows"), agent.report());
        assertTrue(snapshot(agent, "Tibco|Processes|Main: no rows"), agent.report());
    }
}
