/*
 * Plain stand-in of the APM agent's API (not its code): keeps the blame stack allocators. Each thread's
 * transaction gets one stack from every allocator registered when it starts; the map calls go to each
 * of them that is an app map stack (which checks the stack type itself). Components added and removed
 * around calls go on the thread's blame stack; an error noted at the transaction's boundary, extra
 * transaction trace parameters and the cross-process data are the thread's transaction's.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.ThreadState;

public class ComponentTracer {

    /** Key of the thread's transaction value that tells it is traced in the context of a URL. */
    public static final String kURLTracingContextKey = "URL tracing context";

    /** The stacks of one thread's transaction. */
    public static class Stacks implements IBlameStack {
        private final List<IBlameStack> fStacks = new ArrayList<IBlameStack>();
        private boolean fSkip;

        public boolean IBlameStack_isEmpty() {
            for (IBlameStack stack : fStacks) {
                if (!stack.IBlameStack_isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        public void IBlameStack_tearDown() {
            for (IBlameStack stack : fStacks) {
                stack.IBlameStack_tearDown();
            }
        }
    }

    private final List<IBlameStackAllocator> fAllocators = new CopyOnWriteArrayList<IBlameStackAllocator>();

    /** The cross-process data of the thread's transaction, made with the values it came in with. */
    public static SharedCrossProcessData staticGetCrossProcessDataCache() {
        Map<Object, Object> transaction = ThreadState.get().transaction();
        SharedCrossProcessData data = (SharedCrossProcessData) transaction.get(SharedCrossProcessData.class);
        if (data == null) {
            data = new SharedCrossProcessData(ThreadState.get().getIncoming());
            transaction.put(SharedCrossProcessData.class, data);
        }
        return data;
    }

    public SharedCrossProcessData getCrossProcessDataCache() {
        return staticGetCrossProcessDataCache();
    }

    /** Drops the cross-process data of the thread's transaction. */
    public void invalidateCrossProcessDataCache() {
        ThreadState.get().transaction().remove(SharedCrossProcessData.class);
    }

    public void addComponent(String component) {
        ThreadState.get().push(component);
    }

    public void addComponent(String component, InvocationData data) {
        ThreadState.get().push(component);
    }

    /** The end boundary of the component was left: the component comes off the blame stack. */
    public void endBoundaryPopped(String component) {
        removeComponent(component);
    }

    /** The transaction is traced in the context of a URL. */
    public void setInURLTracingContext() {
        ThreadState.get().transaction().put(kURLTracingContextKey, Boolean.TRUE);
    }

    public void removeComponent(String component) {
        ThreadState.get().remove(component);
    }

    /** Marks the thread's transaction as ending in error; the front end counts it. */
    public void noteBoundaryError() {
        ThreadState.get().noteBoundaryError();
    }

    public void addExtraParameter(String key, String value) {
        ThreadState.get().getTraceParameters().put(key, value);
    }

    public void addBlameStackAllocator(IBlameStackAllocator allocator) {
        fAllocators.add(allocator);
    }

    public void removeBlameStackAllocator(IBlameStackAllocator allocator) {
        fAllocators.remove(allocator);
    }

    public List<IBlameStackAllocator> getBlameStackAllocators() {
        return new ArrayList<IBlameStackAllocator>(fAllocators);
    }

    /** The stand-in agent runs in the new mode only. */
    public boolean isAgentOldMode() {
        return false;
    }

    /** The stacks of the thread's transaction, allocated on first use. */
    public Stacks getThreadStacks(boolean create) {
        Stacks stacks = (Stacks) ThreadState.get().transaction().get(Stacks.class);
        if (stacks == null && create) {
            stacks = new Stacks();
            for (IBlameStackAllocator allocator : fAllocators) {
                stacks.fStacks.add(allocator.allocateBlameStack(null));
            }
            ThreadState.get().transaction().put(Stacks.class, stacks);
        }
        return stacks;
    }

    private static List<IAppMapStack> appMapStacks(IBlameStack stack) {
        List<IAppMapStack> result = new ArrayList<IAppMapStack>();
        if (stack instanceof Stacks) {
            for (IBlameStack member : ((Stacks) stack).fStacks) {
                if (member instanceof IAppMapStack) {
                    result.add((IAppMapStack) member);
                }
            }
        } else if (stack instanceof IAppMapStack) {
            result.add((IAppMapStack) stack);
        }
        return result;
    }

    public void addMapComponent(IBlameStack stack, IStackType type, String component, HashMap params) {
        for (IAppMapStack member : appMapStacks(stack)) {
            member.addMapComponent(type, component, new HashMap(params));
        }
    }

    public void removeMapComponent(IBlameStack stack, IStackType type, String component,
            IComponentParameterCallback callback) {
        for (IAppMapStack member : appMapStacks(stack)) {
            member.removeMapComponent(type, component, callback);
        }
    }

    public void popMapComponent(IBlameStack stack, IStackType type, String component) {
        for (IAppMapStack member : appMapStacks(stack)) {
            member.popMapComponent(type, component);
        }
    }

    public boolean peekLastMapComponentWasMe(IBlameStack stack, IStackType type, String component) {
        for (IAppMapStack member : appMapStacks(stack)) {
            if (member.peekLastMapComponentWasMe(type, component)) {
                return true;
            }
        }
        return false;
    }

    public boolean getSamplingSkipFlag(IBlameStack stack) {
        return stack instanceof Stacks && ((Stacks) stack).fSkip;
    }

    public void setSamplingSkipFlag(IBlameStack stack, boolean skip) {
        if (stack instanceof Stacks) {
            ((Stacks) stack).fSkip = skip;
        }
    }

    /** Makes the tracer at the index the sampling tracer of the call, if the call has none yet. */
    public boolean setSamplingTracer(InvocationData data, int tracerIndex) {
        if (data.getSamplingTracer() >= 0) {
            return false;
        }
        data.setSamplingTracer(tracerIndex);
        return true;
    }

    /** True when the transaction is to be left out; the stand-in samples every transaction. */
    public boolean checkSamplingCounter() {
        return false;
    }
}
