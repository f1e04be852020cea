package com.dorratra.soaextension.webmethods;

import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInAgent;
import webmethods.broker.BrokerEvent;
import webmethods.prt.StepDispatcherAgent;
import webmethods.prt.StepDispatcherAgent.ModelIdentifier;

/**
 * The start of 003's business-process and process-runtime jobs: the stand-in agent loads the directives given
 * with -Dpbd (webmethods.pbd by default; webmethods-classic.pbd, webmethods80.pbd, webmethods80-classic.pbd,
 * webmethods82.pbd or webmethods82-classic.pbd for the classic blame stack and the 8.x process runtime), runs
 * the jobs given as arguments and prints what it recorded:
 *   process     one run of the model orders/Fulfil 1: step S1 (30 ms), then the sub-process step S2: PRESUB_S2,
 *               the sub-process (60 ms), and S2_End on another thread, which finishes the process;
 *   fail        a run of orders/Refund 1 whose S1 service fails and whose request then fails, then a suspend,
 *               resume, restart and cancel of the instance;
 *   events      a Broker event and a batch of one published and a bizdoc event raised in a transaction on one
 *               thread, and a transition carrying the bizdoc's id on, start processes in pooled tasks on
 *               another, which then runs one more task;
 *   subprocess  a sub-process started and a task queued in a transaction on one thread, the sub-process run, its
 *               return and the task's callback on three others.
 * The process runtime's steps are dispatched on threads of their own, as its dispatcher does.
 */
public class BusinessProcessStart {

    static final String kStep = "webmethods.prt.StepDispatcherAgent";
    static final String kDispatch = "webmethods.prt.Dispatch";
    static final String kFrontend = "Frontends|Apps|IS|URLs|Default";

    final StandInAgent fAgent;
    /** The process runtime's version: 7, 80 or 82 (the argument positions of its calls). */
    final int fVersion;

    BusinessProcessStart(StandInAgent agent, String directives) {
        fAgent = agent;
        fVersion = directives.contains("80") ? 80 : directives.contains("82") ? 82 : 7;
    }

    static BusinessProcessStart start(String directives) throws Exception {
        return new BusinessProcessStart(StandInAgent.start(WebMethodsStart.profile(), directives), directives);
    }

    /** Runs the body on a thread of its own and waits for it; what it throws is thrown here. */
    static void onThread(final StandInAgent.Body body) throws Throwable {
        final AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        thread.start();
        thread.join();
        if (thrown.get() != null) {
            throw thrown.get();
        }
    }

    /** The correlation id the calling thread carries now. */
    String correlationId() {
        return fAgent.IAgent_getComponentTracer().getCrossProcessDataCache().getCorrelationID();
    }

    Object call(String className, String method, Object object, Object... parameters) throws Throwable {
        return fAgent.call(className, method, "()V", object, parameters, null);
    }

    /** Runs a monitored call whose body the caller gives. */
    Object invoke(String className, String method, Object object, StandInAgent.Body body, Object... parameters)
            throws Throwable {
        return fAgent.invoke(className, method, "()V", object, parameters, body);
    }

    /** A process starts on the event. */
    void startProcess(ModelIdentifier model, Object event) throws Throwable {
        call(kStep, "startStep", null, null, model, null, null, event);
    }

    /**
     * Runs a step: it reads its input pipeline, runs its service for the given time (a negative time: the service
     * fails and the runtime fails the request), hands its output pipeline on to the target step and, when it is
     * the last, finishes the process. Returns the output pipeline.
     */
    IData step(final ModelIdentifier model, final String stepId, final IData in, final String target,
            final String service, final long millis, final boolean last) throws Throwable {
        final StepDispatcherAgent sda = new StepDispatcherAgent(model, stepId, in);
        final IData out = IDataFactory.create();
        fAgent.invoke(kStep, "execute", "(Ljava/util/Date;Ljava/lang/Object;)V", sda, new Object[] {new Date(), model},
                () -> {
                    call(kStep, "readPipe", sda, fVersion == 7 ? new Object[] {in} : new Object[0]);
                    try {
                        invoke(kStep, "invokeWrapper", sda, () -> {
                            Thread.sleep(Math.abs(millis));
                            if (millis < 0) {
                                throw new IllegalStateException(service + " failed");
                            }
                            return null;
                        }, service);
                    } catch (IllegalStateException failed) {
                        call(kStep, "requestFail", sda, null, model);
                    }
                    call(kStep, "transition", sda, transition(stepId, target, out));
                    if (last) {
                        call(kStep, "finishProcess", sda);
                    }
                    return null;
                });
        return out;
    }

    /** The arguments of a transition, at the positions of the runtime's version. */
    Object[] transition(String stepId, String target, IData out) {
        Object[] arguments = new Object[fVersion == 7 ? 6 : fVersion == 80 ? 8 : 9];
        if (fVersion == 7) {
            arguments[2] = stepId;
            arguments[4] = new StepDispatcherAgent.TransitionOutput(target);
        } else {
            arguments[3] = stepId;
            arguments[fVersion == 80 ? 5 : 6] = target;
        }
        arguments[arguments.length - 1] = out;
        return arguments;
    }

    /** One run of orders/Fulfil 1: S1, then the sub-process step S2, whose end runs on another thread. */
    void process() throws Throwable {
        final ModelIdentifier model = new ModelIdentifier("orders/Fulfil", "1");
        final AtomicReference<IData> pipe = new AtomicReference<IData>();
        onThread(() -> {
            startProcess(model, null);
            IData out = step(model, "S1", IDataFactory.create(), "PRESUB_S2", "orders:reserve", 30, false);
            pipe.set(step(model, "PRESUB_S2", out, "S2_Start", "orders:prepare", 0, false));
            return null;
        });
        Thread.sleep(60);
        onThread(() -> {
            call(kStep, "handleSubprocessDone", null, null, null, null, "S2");
            return step(model, "S2_End", pipe.get(), "End", "orders:ship", 0, true);
        });
    }

    /** A run of orders/Refund 1 whose S1 service fails, then a suspend, resume, restart and cancel of it. */
    void fail() throws Throwable {
        fail(new ModelIdentifier("orders/Refund", "1"));
    }

    /** The same run of the model given. */
    void fail(final ModelIdentifier model) throws Throwable {
        onThread(() -> {
            startProcess(model, null);
            step(model, "S1", IDataFactory.create(), "End", "orders:refund", -5, false);
            for (String action : new String[] {"SUSPEND", "RESUME", "RESTART", "CANCEL"}) {
                int index = Arrays.asList(com.wm.app.prt.PRTConstants.INST_ACTION).indexOf(action);
                call(kStep, "changeStatus", null, Integer.valueOf(index), null, model);
            }
            return null;
        });
    }

    /**
     * In a transaction on one thread a Broker event is published, then a batch of one, and a bizdoc event is
     * raised. On another thread, whose run loop takes tasks from the pool, the published documents (their
     * envelopes under "_env") start processes, then the bizdoc does, then a transition whose pipeline carries
     * the bizdoc's id on, each in a task of its own, then a last task runs. Returns the correlation ids each
     * task ended with.
     */
    String[] events() throws Throwable {
        final ModelIdentifier model = new ModelIdentifier("orders/Notify", "1");
        final IData[] envelopes = {IDataFactory.create(), IDataFactory.create()};
        final BizDocEvent bizDoc = new BizDocEvent(IDataFactory.create());
        final Object[] events = {null, null, bizDoc, null, null};
        for (int i = 0; i < envelopes.length; i++) {
            IData content = IDataFactory.create();
            ValuesEmulator.put(content, "_env", envelopes[i]);
            events[i] = new PublishedDocEvent(content);
        }
        final String[] ids = new String[events.length];
        onThread(() -> fAgent.frontend(kFrontend, () -> {
            call("webmethods.broker.Client", "publish", null, "orders.Order", new BrokerEvent(envelopes[0]));
            call("webmethods.broker.Client", "publishMultiple", null, "orders.Order",
                    new BrokerEvent[] {new BrokerEvent(envelopes[1])});
            startProcess(model, bizDoc);
            return null;
        }));
        IData pipe = IDataFactory.create();
        IData pipeline = IDataFactory.create();
        ValuesEmulator.put(pipeline, "CorID", ValuesEmulator.get(bizDoc.getAttribs(), "CorID"));
        ValuesEmulator.put(pipe, "Pipeline", pipeline);
        events[3] = new TransitionEvent(pipe);
        onThread(() -> invoke("webmethods.server.ServerThread", "run", null, () -> {
            for (int i = 0; i < events.length; i++) {
                final int task = i;
                invoke("webmethods.server.ThreadPool", "runTask", null, () -> {
                    if (events[task] != null) {
                        startProcess(model, events[task]);
                    }
                    return ids[task] = correlationId();
                });
            }
            return null;
        }));
        return ids;
    }

    /**
     * In a transaction on one thread a sub-process is started and a task queued; the sub-process runs on a
     * second thread, its return (the runtime hands back the request's envelope) on a third and the task's
     * callback on a fourth. Returns the correlation ids these three ran with.
     */
    String[] subprocess() throws Throwable {
        final IData request = IDataFactory.create();
        final IData task = IDataFactory.create();
        ValuesEmulator.put(task, "CallbackData", IDataFactory.create());
        final String[] ids = new String[3];
        onThread(() -> fAgent.frontend(kFrontend, () -> {
            call(kDispatch, "invoke", null, "wm.prt.dispatch:invokeSubprocessStart", request, Boolean.TRUE);
            return call(kDispatch, "queueTask", null, task);
        }));
        onThread(() -> invoke(kDispatch, "invokeSubprocessStart", null, () -> ids[0] = correlationId(), request));
        final IData returned = IDataFactory.create();
        IData result = IDataFactory.create();
        IData env = IDataFactory.create();
        ValuesEmulator.put(env, "CorID", ValuesEmulator.get(request, "CorID"));
        ValuesEmulator.put(result, "_env", env);
        ValuesEmulator.put(returned, "wm.prt.dispatch:SubprocessReturn", result);
        onThread(() -> invoke(kDispatch, "subprocessReturn", null, () -> ids[1] = correlationId(), returned));
        onThread(() -> invoke(kDispatch, "tdeCallback", null, () -> ids[2] = correlationId(), task));
        return ids;
    }

    public static void main(String[] args) throws Throwable {
        BusinessProcessStart runtime = start(System.getProperty("pbd", "webmethods.pbd"));
        for (String job : args) {
            if (job.equals("process")) {
                runtime.process();
            } else if (job.equals("fail")) {
                runtime.fail();
            } else if (job.equals("events")) {
                System.out.println("Correlation ids of the tasks (published documents, bizdoc, transition, last): "
                        + Arrays.toString(runtime.events()));
            } else if (job.equals("subprocess")) {
                System.out.println("Correlation ids of the sub-process, its return and the callback: "
                        + Arrays.toString(runtime.subprocess()));
            }
        }
        System.out.print(runtime.fAgent.report());
    }
}
