/*
 * Plain stand-in of the APM agent's per-thread state (not the agent's code): what the tracers of one
 * thread share, such as the blame stack whose bottom is the transaction's front boundary, and the
 * thread's transaction id with the number of outgoing calls open on it (for correlation ids).
 */
package standin;

import com.dorratra.introscope.agent.trace.InvocationData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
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

    public static ThreadState get() {
        return kState.get();
    }

    public void push(String component) {
        fBlameStack.push(component);
    }

    public String pop() {
        return fBlameStack.pop();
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

    public void closeOutgoingCall() {
        fOutgoingCalls--;
    }
}
