/*
 * Plain stand-in of the APM agent's per-thread state (not the agent's code): what the tracers of one
 * thread share, such as the blame stack whose bottom is the transaction's front boundary (with the blame
 * stack features made when the front boundary is pushed and told of every push and pop), and the
 * thread's transaction id with the number of outgoing calls open on it (for correlation ids). Values of
 * the transaction (its cursor, transaction-trace parameters, error and fault marks, the errors already
 * reported) last while its outermost monitored call runs.
 */
package standin;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadState {

    private static final ThreadLocal<ThreadState> kState = new ThreadLocal<ThreadState>() {
        protected ThreadState initialValue() {
            return new ThreadState();
        }
    };

    private static final AtomicLong kTransactions = new AtomicLong();

    private static final String kCursorKey = "cursor";
    private static final String kTraceParametersKey = "trace parameters";
    private static final String kReportedKey = "reported errors";
    private static final String kDecorationsKey = "decorations";

    private final Deque<String> fBlameStack = new ArrayDeque<String>();
    private final List<IBlameStackFeature> fFeatures = new ArrayList<IBlameStackFeature>();
    private final Deque<InvocationData> fInvocations = new ArrayDeque<InvocationData>();
    private final Map<Object, Object> fTransaction = new HashMap<Object, Object>();
    private Map<String, Object> fIncoming;
    private final String fTransactionId = "T" + kTransactions.incrementAndGet();
    private int fOutgoingCalls;

    public static ThreadState get() {
        return kState.get();
    }

    public void push(String component) {
        if (fBlameStack.isEmpty()) {
            try {
                fFeatures.addAll(AgentShim.getAgent().getBlameStackFeatureAdministrator().newFeatures(component));
            } catch (AgentNotAvailableException e) {
                // no agent, no features
            }
        }
        for (IBlameStackFeature feature : fFeatures) {
            feature.onBeforePush(new BlameStackFeatureStackEntry(component));
        }
        fBlameStack.push(component);
    }

    public String pop() {
        String component = fBlameStack.peek();
        remove(component);
        return component;
    }

    /** Takes the component off the blame stack where it stands (the top, when the calls nest). */
    public void remove(String component) {
        if (!fBlameStack.removeFirstOccurrence(component)) {
            return;
        }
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

    /** The component on top of the blame stack, or null. */
    public String peek() {
        return fBlameStack.peek();
    }

    public String getFrontBoundary() {
        return fBlameStack.peekLast();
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

    public int getOutgoingCalls() {
        return fOutgoingCalls;
    }

    /** Closes an outgoing call and returns how many stay open. */
    public int closeOutgoingCall() {
        return --fOutgoingCalls;
    }

    /** The transaction element the thread is in, or null. */
    public ITransactionElement getCursor() {
        return (ITransactionElement) fTransaction.get(kCursorKey);
    }

    public void setCursor(ITransactionElement cursor) {
        fTransaction.put(kCursorKey, cursor);
    }

    /** A transaction-trace parameter of the transaction. */
    public void addTraceParameter(String key, String value) {
        Map<String, String> parameters = (Map<String, String>) fTransaction.get(kTraceParametersKey);
        if (parameters == null) {
            parameters = new TreeMap<String, String>();
            fTransaction.put(kTraceParametersKey, parameters);
        }
        parameters.put(key, value);
    }

    public Map<String, String> getTraceParameters() {
        Map<String, String> parameters = (Map<String, String>) fTransaction.get(kTraceParametersKey);
        return parameters == null ? new TreeMap<String, String>() : new TreeMap<String, String>(parameters);
    }

    /** An error or fault mark on the transaction. */
    public void addDecoration(String decoration) {
        List<String> decorations = (List<String>) fTransaction.get(kDecorationsKey);
        if (decorations == null) {
            decorations = new ArrayList<String>();
            fTransaction.put(kDecorationsKey, decorations);
        }
        decorations.add(decoration);
    }

    public List<String> getDecorations() {
        List<String> decorations = (List<String>) fTransaction.get(kDecorationsKey);
        return decorations == null ? new ArrayList<String>() : new ArrayList<String>(decorations);
    }

    /** True the first time the throwable is reported in the transaction. */
    public boolean firstReport(Throwable error) {
        Set<Throwable> reported = (Set<Throwable>) fTransaction.get(kReportedKey);
        if (reported == null) {
            reported = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
            fTransaction.put(kReportedKey, reported);
        }
        return reported.add(error);
    }
}
