/*
 * Plain stand-in of the APM agent's API (not the agent's code): the blame stack's error feature. A
 * snapshot names the element the call started (or the thread's current one); the error metric counts
 * on that element's Errors Per Interval and on the enclosing elements that subscribe to errors.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import standin.StandInAgent;
import standin.ThreadState;

public class ErrorFeature {

    public static void constructAndSendErrorSnapshotToServer(InvocationData data, String message, IAgent agent) {
        WilyTransactionElement element = elementOf(data);
        StandInAgent running = StandInAgent.running();
        if (running != null) {
            running.recordErrorSnapshot(element == null ? ThreadState.get().getCurrentComponent()
                    : element.getComponentName(), message);
        }
    }

    /** A snapshot named after the element the other stack element (a call) started. */
    public static void constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(InvocationData data,
            String message, IAgent agent, IStackElement top) {
        constructAndSendErrorSnapshotToServer(top instanceof InvocationData ? (InvocationData) top : data, message, agent);
    }

    public static void decorateTransactionsWithErrorOnOtherStackElement(InvocationData data, String message,
            IStackElement top) {
        decorateTransactionsWithError(data, message);
    }

    /** Counts the error on the given element. */
    public static void incrementErrorMetric(WilyTransactionElement element, InvocationData data) {
        increment(element);
    }

    /** True the first time the throwable is met in the thread's transaction, so it is reported once. */
    public static boolean evalErrorQualificationForCurrTxn(IAgent agent, Throwable error, String message) {
        Set<Throwable> reported = (Set<Throwable>) ThreadState.get().transaction().get(ErrorFeature.class);
        if (reported == null) {
            reported = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
            ThreadState.get().transaction().put(ErrorFeature.class, reported);
        }
        return reported.add(error);
    }

    /** Marks the thread's transaction trace with the error. */
    public static void decorateTransactionsWithError(InvocationData data, String message) {
        ThreadState.get().getTraceParameters().put("Error Message", message);
    }

    /** Counts the error on the element the call started. */
    public static void incrementErrorMetric(InvocationData data) {
        increment(elementOf(data));
    }

    /** Counts the error on the thread's current element (the component the caller runs in). */
    public static void incrementSelfErrorMetric(InvocationData data) {
        increment(ThreadState.get().getElements().peek());
    }

    static WilyTransactionElement elementOf(InvocationData data) {
        Object started = data.getLastStartCursor();
        return started instanceof WilyTransactionElement ? (WilyTransactionElement) started
                : ThreadState.get().getElements().peek();
    }

    private static void increment(WilyTransactionElement element) {
        if (element == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (element.getErrorsRepository() != null) {
            element.getErrorsRepository().update(BlamePointTracer.getIncreaser(), 0, now, now);
        }
        for (WilyTransactionElement outer : ThreadState.get().getElements()) {
            if (outer != element && outer.isSubscribedToErrors() && outer.getErrorsRepository() != null) {
                outer.getErrorsRepository().update(BlamePointTracer.getIncreaser(), 0, now, now);
            }
        }
    }
}
