/*
 * Plain stand-in of the APM agent's per-thread state (not the agent's code): what the tracers of one
 * thread share: the blame stack whose bottom is the transaction's front boundary, the monitored calls
 * in progress, the transaction element the thread is in, the cross-process data of its correlation,
 * the transaction-trace parameters and error or fault marks, and the blame stack features, made when
 * the front boundary is pushed and told of every push and pop.
 */
package standin;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ThreadState {

    private static final ThreadLocal<ThreadState> kState = new ThreadLocal<ThreadState>() {
        protected ThreadState initialValue() {
            return new ThreadState();
        }
    };

    private final Deque<String> fBlameStack = new ArrayDeque<String>();
    private final List<IBlameStackFeature> fFeatures = new ArrayList<IBlameStackFeature>();
    private final Deque<InvocationData> fCalls = new ArrayDeque<InvocationData>();
    private final Map<String, String> fTraceParameters = new TreeMap<String, String>();
    private final List<String> fDecorations = new ArrayList<String>();
    private final Set<Throwable> fReported = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
    private ITransactionElement fCursor;
    private SharedCrossProcessData fCrossProcessData;
    private boolean fBoundaryError;
    private boolean fInURLTracingContext;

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

    public String peek() {
        return fBlameStack.peek();
    }

    public String getFrontBoundary() {
        return fBlameStack.peekLast();
    }

    public void pushCall(InvocationData data) {
        fCalls.push(data);
    }

    public void popCall() {
        fCalls.pop();
    }

    /** The innermost monitored call in progress, or null. */
    public InvocationData peekCall() {
        return fCalls.peek();
    }

    public ITransactionElement getCursor() {
        return fCursor;
    }

    public void setCursor(ITransactionElement cursor) {
        fCursor = cursor;
    }

    /** The thread's cross-process data, created on first use with a new correlation id. */
    public SharedCrossProcessData getCrossProcessData() {
        if (fCrossProcessData == null) {
            fCrossProcessData = new SharedCrossProcessData();
        }
        return fCrossProcessData;
    }

    public void setCrossProcessData(SharedCrossProcessData data) {
        fCrossProcessData = data;
    }

    public void addTraceParameter(String key, String value) {
        fTraceParameters.put(key, value);
    }

    public Map<String, String> getTraceParameters() {
        return new TreeMap<String, String>(fTraceParameters);
    }

    /** An error or fault mark on the thread's transaction. */
    public void addDecoration(String decoration) {
        fDecorations.add(decoration);
    }

    public List<String> getDecorations() {
        return new ArrayList<String>(fDecorations);
    }

    /** True the first time the throwable is reported in the transaction. */
    public boolean firstReport(Throwable error) {
        return fReported.add(error);
    }

    public void noteBoundaryError() {
        fBoundaryError = true;
    }

    public boolean hasBoundaryError() {
        return fBoundaryError;
    }

    public void setInURLTracingContext() {
        fInURLTracingContext = true;
    }

    public boolean isInURLTracingContext() {
        return fInURLTracingContext;
    }

    /** The transaction ended: the next one on this thread starts clean. */
    public void endTransaction() {
        fTraceParameters.clear();
        fDecorations.clear();
        fReported.clear();
        fCursor = null;
        fBoundaryError = false;
        fInURLTracingContext = false;
        fCrossProcessData = null;
    }
}
