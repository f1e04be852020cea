/*
 * Plain stand-in of the APM agent's per-thread state (not the agent's code): what the tracers of one
 * thread share: the blame stack whose bottom is the transaction's front boundary, the blame point
 * elements started, the transaction trace's parameters, the thread's transaction id with the number of
 * outgoing calls open on it (for correlation ids), an incoming correlation id and the cross-process data.
 */
package standin;

import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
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
    private final String fTransactionId = "T" + kTransactions.incrementAndGet();
    private int fOutgoingCalls;
    private final Deque<WilyTransactionElement> fElements = new ArrayDeque<WilyTransactionElement>();
    private final Map<String, Object> fTraceParameters = new LinkedHashMap<String, Object>();
    private final Map<String, String> fParamsOut = new LinkedHashMap<String, String>();
    private String fCorrelationId;
    private String fCalledByNodeId;
    private boolean fBoundaryError;

    public static ThreadState get() {
        return kState.get();
    }

    public void push(String component) {
        fBlameStack.push(component);
    }

    public String pop() {
        return fBlameStack.pop();
    }

    /** Removes the component if it is on top of the stack, as a balanced finish does. */
    public boolean remove(String component) {
        if (component != null && component.equals(fBlameStack.peek())) {
            fBlameStack.pop();
            return true;
        }
        return false;
    }

    public String getFrontBoundary() {
        return fBlameStack.peekLast();
    }

    /** The innermost component, or null. */
    public String getCurrentComponent() {
        return fBlameStack.peek();
    }

    public String getTransactionId() {
        return fTransactionId;
    }

    /** Opens an outgoing call and returns how many are open now. */
    public int openOutgoingCall() {
        return ++fOutgoingCalls;
    }

    public void closeOutgoingCall() {
        fOutgoingCalls--;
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

    public Map<String, String> getParamsOut() {
        return fParamsOut;
    }

    /** The correlation id an incoming call brought, or null. */
    public String getCorrelationId() {
        return fCorrelationId;
    }

    public void setCorrelationId(String id) {
        fCorrelationId = id;
    }

    public String getCalledByNodeId() {
        return fCalledByNodeId;
    }

    public void setCalledByNodeId(String id) {
        fCalledByNodeId = id;
    }

    public boolean hasBoundaryError() {
        return fBoundaryError;
    }

    public void noteBoundaryError() {
        fBoundaryError = true;
    }

    /** Forgets the finished transaction (the thread keeps its transaction id). */
    public void clear() {
        fBlameStack.clear();
        fElements.clear();
        fTraceParameters.clear();
        fParamsOut.clear();
        fCorrelationId = null;
        fCalledByNodeId = null;
        fBoundaryError = false;
    }
}
