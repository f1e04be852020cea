/*
 * Plain stand-in of the APM agent's API (not the agent's code): one blamed component of a transaction
 * with the repositories its metrics go to (timer, per interval, concurrent invocations, errors) and the
 * metrics each repository is bound to.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Map;

public class WilyTransactionElement implements IBlameTransactionElement {

    private final Object fKey;
    private final String fName;
    private final IRepository fTimer;
    private final IRepository fPerInterval;
    private final ICounterRepository fConcurrent;
    private final IRepository fErrors;
    private IBlameTransactionElement fStartTraceBlamePoint = this;
    private final IBlameTransactionElement fPrevious;
    private boolean fFrontend;
    private final boolean fStartTrace;
    private boolean fSubscribedToErrors;
    private IRepository fFaults;

    public WilyTransactionElement(Object key, String name, int blameStatus, boolean blamePoint,
            ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start,
            Map metrics, IRepository timer, IRepository perInterval, IRepository concurrent,
            IRepository errors, IRepository stalls, ProbeInformation probeInformation,
            boolean traceParameters, boolean keepArguments) {
        fKey = key;
        fName = name;
        fTimer = timer;
        fPerInterval = perInterval;
        fConcurrent = concurrent instanceof ICounterRepository ? (ICounterRepository) concurrent : null;
        fPrevious = previous;
        fStartTrace = blamePoint;
        fErrors = errors;
        if (start != null) {
            fStartTraceBlamePoint = start;
        }
        if (metrics != null) {
            for (Object entry : metrics.entrySet()) {
                Map.Entry binding = (Map.Entry) entry;
                if (binding.getKey() instanceof SharedDataStructure3) {
                    ((SharedDataStructure3) binding.getKey()).bind((AgentMetric[]) binding.getValue());
                }
            }
        }
    }

    public Object getKey() {
        return fKey;
    }

    public String getComponentName() {
        return fName;
    }

    /** The element that started the blame point this element belongs to (itself for a start element). */
    public IBlameTransactionElement getStartTraceBlamePoint() {
        return fStartTraceBlamePoint;
    }

    public IBlameTransactionElement getPreviousBlamePoint() {
        return fPrevious;
    }

    /** Whether the element starts a blame point. */
    public boolean isStartTrace() {
        return fStartTrace;
    }

    public boolean isFrontend() {
        return fFrontend;
    }

    /** Set by the front end tracer that starts the element. */
    public void setFrontend(boolean frontend) {
        fFrontend = frontend;
    }

    public IRepository getTimerRepository() {
        return fTimer;
    }

    public IRepository getPerIntervalRepository() {
        return fPerInterval;
    }

    public IRepository getErrorsRepository() {
        return fErrors;
    }

    /** Where the element's SOAP faults go (see FaultFeature), or null. */
    public IRepository getFaultsRepository() {
        return fFaults;
    }

    public void setFaultsRepository(IRepository faults) {
        fFaults = faults;
    }

    public ICounterRepository getConcurrentInvocations() {
        return fConcurrent;
    }

    public ICounterRepository[] getConcurrentInvocationsRepositoryAsArray() {
        return fConcurrent == null ? new ICounterRepository[0] : new ICounterRepository[] {fConcurrent};
    }

    /** Whether errors counted on elements started inside this one count on it too. */
    public boolean isSubscribedToErrors() {
        return fSubscribedToErrors;
    }

    public void setSubscribedToErrors(boolean subscribed) {
        fSubscribedToErrors = subscribed;
    }

    /** An element keeps no app map stamps (the transaction's first call does). */
    public void resetAppMapStamp() {
    }

    public String toString() {
        return fName;
    }
}
