/*
 * Plain stand-in of the APM agent's per-thread state (not the agent's code): what the tracers of one
 * thread share: the blame stack whose bottom is the transaction's front boundary, the blame point
 * elements started, the monitored calls running, the values of the thread's transaction (its
 * cross-process data among them) and its trace parameters, and the thread's transaction id with the
 * number of outgoing calls open on it (for correlation ids). When a component is pushed on an empty
 * blame stack (the front boundary), the agent's blame stack features make the thread a feature each;
 * the features are told of every push and pop and of the end boundary.
 */
package standin;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadState {

    private static final ThreadLocal<ThreadState> kState = new ThreadLocal<ThreadState>() {
        protected ThreadState initialValue() {
            return new ThreadState();
        }
    };

    private static final AtomicLong kTransactions = new AtomicLong();

    private final Deque<String> fBlameStack = new ArrayDeque<String>();
    private final Deque<InvocationData> fInvocations = new ArrayDeque<InvocationData>();
    private final Map<Object, Object> fTransaction = new HashMap<Object, Object>();
    private Map<String, Object> fIncoming;
    private final String fTransactionId = "T" + kTransactions.incrementAndGet();
    private int fOutgoingCalls;
    private final Deque<WilyTransactionElement> fElements = new ArrayDeque<WilyTransactionElement>();
    private final Map<String, Object> fTraceParameters = new LinkedHashMap<String, Object>();
    private boolean fBoundaryError;
    private final List<IBlameStackFeature> fFeatures = new ArrayList<IBlameStackFeature>();

    public static ThreadState get() {
        return kState.get();
    }

    public void push(String component) {
        if (fBlameStack.isEmpty()) {
            try {
                fFeatures.addAll(AgentShim.getAgent().getBlameStackFeatureAdministrator().newFeatures(component));
            } catch (Exception e) {
                // no agent, no features
            }
        }
        for (IBlameStackFeature feature : fFeatures) {
            feature.onBeforePush(new BlameStackFeatureStackEntry(component));
        }
        fBlameStack.push(component);
    }

    /** Removes the component if it is on top of the stack, as a balanced finish does. */
    public boolean remove(String component) {
        if (component != null && component.equals(fBlameStack.peek())) {
            fBlameStack.pop();
            popped(component);
            return true;
        }
        return false;
    }

    /** The features hear of the pop; an empty stack ends the features' transaction at the component. */
    private void popped(String component) {
        String top = fBlameStack.peek();
        for (IBlameStackFeature feature : fFeatures) {
            feature.onAfterPop(new BlameStackFeatureStackEntry(component),
                    top == null ? null : new BlameStackFeatureStackEntry(top));
            if (top == null) {
                feature.setEndBoundary(component);
                feature.tearDown();
            }
        }
        if (top == null) {
            fFeatures.clear();
        }
    }

    public String getFrontBoundary() {
        return fBlameStack.peekLast();
    }

    /** The innermost component, or null. */
    public String getCurrentComponent() {
        return fBlameStack.peek();
    }

    /** Values that last while the thread's transaction (its outermost monitored call) runs. */
    public Map<Object, Object> transaction() {
        return fTransaction;
    }

    /** The innermost monitored call running on the thread, or null. */
    public InvocationData currentInvocation() {
        return fInvocations.peek();
    }

    /** A monitored call starts; the outermost one starts a new transaction. */
    public void enter(InvocationData data) {
        if (fInvocations.isEmpty()) {
            fTransaction.clear();
        }
        fInvocations.push(data);
    }

    /** A monitored call ends; true when it was the transaction's outermost one. */
    public boolean leave() {
        fInvocations.pop();
        return fInvocations.isEmpty();
    }

    /** The cross-process values that the thread's next transaction arrives with, or null. */
    public Map<String, Object> getIncoming() {
        return fIncoming;
    }

    public void setIncoming(Map<String, Object> incoming) {
        fIncoming = incoming;
    }

    public String getTransactionId() {
        return fTransactionId;
    }

    /** Opens an outgoing call and returns how many are open now. */
    public int openOutgoingCall() {
        return ++fOutgoingCalls;
    }

    /** Closes an outgoing call and returns how many stay open. */
    public int closeOutgoingCall() {
        return --fOutgoingCalls;
    }

    public int getOpenOutgoingCalls() {
        return fOutgoingCalls;
    }

    public Deque<WilyTransactionElement> getElements() {
        return fElements;
    }

    public Map<String, Object> getTraceParameters() {
        return fTraceParameters;
    }

    public boolean hasBoundaryError() {
        return fBoundaryError;
    }

    public void noteBoundaryError() {
        fBoundaryError = true;
    }

    /** Forgets the finished transaction's blame stack, elements, trace parameters and boundary error. */
    public void clear() {
        fBlameStack.clear();
        fElements.clear();
        fTraceParameters.clear();
        fBoundaryError = false;
    }
}
