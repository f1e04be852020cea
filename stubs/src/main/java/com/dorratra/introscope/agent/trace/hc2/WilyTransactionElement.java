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
    private final int fBlameStatus;
    private final boolean fStartTrace;
    private final ITransactionElement fParent;
    private final IBlameTransactionElement fPrevious;
    private final IBlameTransactionElement fStart;
    private final IRepository fTimer;
    private final IRepository fPerInterval;
    private final IRepository fConcurrent;
    private final IRepository fErrors;
    private final IRepository fStalls;
    private final ProbeInformation fProbeInformation;
    private final boolean fFrontend;
    private final boolean fBackend;

    public WilyTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace,
            ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
            Map metrics, IRepository timer, IRepository perInterval, IRepository concurrent, IRepository errors,
            IRepository stalls, ProbeInformation probeInformation, boolean frontend, boolean backend) {
        fKey = key;
        fComponentName = componentName;
        fBlameStatus = blameStatus;
        fStartTrace = isStartTrace;
        fParent = parent;
        fPrevious = previous;
        fStart = start;
        fTimer = timer;
        fPerInterval = perInterval;
        fConcurrent = concurrent;
        fErrors = errors;
        fStalls = stalls;
        fProbeInformation = probeInformation;
        fFrontend = frontend;
        fBackend = backend;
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

    public int getBlameStatus() {
        return fBlameStatus;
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

    public boolean isBackend() {
        return fBackend;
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

    public IRepository getErrorsRepository() {
        return fErrors;
    }

    public IRepository getStallsRepository() {
        return fStalls;
    }

    public ProbeInformation getProbeInformation() {
        return fProbeInformation;
    }

    /** The app map stamps of a transaction are kept by its first call (an InvocationData), not here. */
    public void resetAppMapStamp() {
    }

    public String toString() {
        return fComponentName;
    }
}
