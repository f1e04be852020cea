/*
 * Plain stand-in of the APM agent's API (not its code): per thread, the monitored calls running, the
 * calls that pushed themselves as app map cursors, and a cache that lasts one transaction.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;

import java.util.ArrayList;
import java.util.List;

import standin.ThreadState;

public class VirtualStack {

    public static class TransactionCache {
        public boolean fHasAlreadyCheckedAppMapLazyName;
    }

    /** Each cursor: the call and the factory that pushed it; the last one is the top. */
    private static List<Object[]> appMapStack() {
        List<Object[]> stack = (List<Object[]>) ThreadState.get().transaction().get(VirtualStack.class);
        if (stack == null) {
            stack = new ArrayList<Object[]>();
            ThreadState.get().transaction().put(VirtualStack.class, stack);
        }
        return stack;
    }

    public static void pushAppMap(Object factory, InvocationData data) {
        appMapStack().add(new Object[] {data, factory});
    }

    public static void popAppMap(InvocationData data) {
        List<Object[]> stack = appMapStack();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i)[0] == data) {
                stack.remove(i);
                return;
            }
        }
    }

    public static InvocationData peekAppMap() {
        List<Object[]> stack = appMapStack();
        return stack.isEmpty() ? null : (InvocationData) stack.get(stack.size() - 1)[0];
    }

    /** The factory of the cursor below the call's own one, when it provides cross-process values. */
    public static CrossCorrelationStringParameterProvider getParentProvider(InvocationData data) {
        List<Object[]> stack = appMapStack();
        for (int i = stack.size() - 1; i > 0; i--) {
            if (stack.get(i)[0] == data) {
                Object factory = stack.get(i - 1)[1];
                return factory instanceof CrossCorrelationStringParameterProvider
                        ? (CrossCorrelationStringParameterProvider) factory : null;
            }
        }
        return null;
    }

    /** The innermost monitored call running on the thread, or null. */
    public static IStackElement peek() {
        return ThreadState.get().currentInvocation();
    }

    public static TransactionCache getTransactionCache() {
        TransactionCache cache = (TransactionCache) ThreadState.get().transaction().get(TransactionCache.class);
        if (cache == null) {
            cache = new TransactionCache();
            ThreadState.get().transaction().put(TransactionCache.class, cache);
        }
        return cache;
    }
}
