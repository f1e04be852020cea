/*
 * Plain stand-in of the APM agent's API (not the agent's code): the start or end of a blame point in a
 * transaction, with the repositories its metrics go to. The metrics map binds each repository to the
 * metrics it reports.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Map;

public class WilyTransactionElement implements IBlameTransactionElement {

    private final Object fKey;
    private final String fComponentName;
    private final boolean fStartTrace;
    private final ITransactionElement fParent;
    private final IBlameTransactionElement fPrevious;
    private final IBlameTransactionElement fStart;
    private final IRepository fTimer;
    private final IRepository fPerInterval;
    private final IRepository fConcurrent;
    private final IRepository fErrors;
    private final boolean fFrontend;

    public WilyTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace,
            ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
            Map metrics, IRepository timer, IRepository perInterval, IRepository concurrent, IRepository errors,
            IRepository stalls, ProbeInformation probeInformation, boolean frontend, boolean backend) {
        fKey = key;
        fComponentName = componentName;
        fStartTrace = isStartTrace;
        fParent = parent;
        fPrevious = previous;
        fStart = start;
        fTimer = timer;
        fPerInterval = perInterval;
        fConcurrent = concurrent;
        fErrors = errors;
        fFrontend = frontend;
        if (metrics != null) {
            for (Object entry : metrics.entrySet()) {
                Map.Entry binding = (Map.Entry) entry;
                if (binding.getKey() instanceof SharedDataStructure2 && binding.getValue() instanceof AgentMetric[]) {
                    ((SharedDataStructure2) binding.getKey()).bind((AgentMetric[]) binding.getValue());
                }
            }
        }
    }

    public Object getKey() {
        return fKey;
    }

    public String getComponentName() {
        return fComponentName;
    }

    public boolean isStartTrace() {
        return fStartTrace;
    }

    public ITransactionElement getParent() {
        return fParent;
    }

    public IBlameTransactionElement getPreviousBlamePoint() {
        return fPrevious;
    }

    public IBlameTransactionElement getStartTraceBlamePoint() {
        return fStart == null ? this : fStart;
    }

    public boolean isFrontend() {
        return fFrontend;
    }

    public IRepository getTimerRepository() {
        return fTimer;
    }

    public IRepository getPerIntervalRepository() {
        return fPerInterval;
    }

    /** The concurrent invocations repository, when it counts (the tracers' own are counter repositories). */
    public ICounterRepository getConcurrentInvocations() {
        return fConcurrent instanceof ICounterRepository ? (ICounterRepository) fConcurrent : null;
    }

    /** The concurrent invocations repositories of the element (none or one). */
    public ICounterRepository[] getConcurrentInvocationsRepositoryAsArray() {
        ICounterRepository concurrent = getConcurrentInvocations();
        return concurrent == null ? new ICounterRepository[0] : new ICounterRepository[] {concurrent};
    }

    public IRepository getErrorsRepository() {
        return fErrors;
    }

    /** The app map stamps of a transaction are kept by its first call (an InvocationData), not here. */
    public void resetAppMapStamp() {
    }

    public String toString() {
        return fComponentName;
    }
}
