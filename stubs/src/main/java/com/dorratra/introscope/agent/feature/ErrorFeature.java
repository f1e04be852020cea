/*
 * Plain stand-in of the APM agent's API (not the agent's code): errors of monitored calls. A snapshot
 * is sent to the enterprise manager (recorded by the stand-in agent), a decoration marks the thread's
 * transaction, and the error metric of a transaction element counts one more error.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;

import standin.StandInAgent;
import standin.ThreadState;

public class ErrorFeature {

    public static void constructAndSendErrorSnapshotToServer(InvocationData data, String message, IAgent agent) {
        StandInAgent.send(agent, "Error snapshot", message);
    }

    public static void constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(InvocationData data,
            String message, IAgent agent, IStackElement top) {
        StandInAgent.send(agent, "Error snapshot", message);
    }

    public static void decorateTransactionsWithError(InvocationData data, String message) {
        ThreadState.get().addDecoration("Error: " + message);
    }

    public static void decorateTransactionsWithErrorOnOtherStackElement(InvocationData data, String message,
            IStackElement top) {
        ThreadState.get().addDecoration("Error: " + message);
    }

    /** Counts the error on the transaction element the call is in. */
    public static void incrementErrorMetric(InvocationData data) {
        ITransactionElement cursor = data.getCursor();
        if (cursor instanceof WilyTransactionElement) {
            incrementErrorMetric((WilyTransactionElement) cursor, data);
        }
    }

    /** Counts the error on the element the call itself started (its first tracer's), else as incrementErrorMetric. */
    public static void incrementSelfErrorMetric(InvocationData data) {
        for (int index = 0; index < data.getTracerCount(); index++) {
            if (data.getStartCursorAt(index) instanceof WilyTransactionElement) {
                incrementErrorMetric((WilyTransactionElement) data.getStartCursorAt(index), data);
                return;
            }
        }
        incrementErrorMetric(data);
    }

    /**
     * Counts the error in the element's errors repository, or under its name when it has none. A call's
     * error counts once in a blame point: not again where the blame point counted it at its end.
     */
    public static void incrementErrorMetric(WilyTransactionElement element, InvocationData data) {
        if (data.get(element) == BlamePointTracer.kErrorCounted) {
            return;
        }
        IRepository errors = element.getErrorsRepository();
        if (errors != null) {
            errors.update(IRepository.Updater.kIncrease, 0, data.getWallClockStartTime(), data.hashCode());
        } else {
            data.getAgent().IAgent_getDataAccumulatorFactory()
                .safeGetLongIntervalCounterDataAccumulator(element.getComponentName() + ":Errors Per Interval")
                .ILongIntervalCounterDataAccumulator_addSingleIncident();
        }
    }

    /** True the first time the throwable is met in the thread's transaction, so it is reported once. */
    public static boolean evalErrorQualificationForCurrTxn(IAgent agent, Throwable error, String message) {
        return ThreadState.get().firstReport(error);
    }
}
