/*
 * Plain stand-in of the APM agent's per-thread state (not the agent's code): what the tracers of one
 * thread share, such as the blame stack whose bottom is the transaction's front boundary, and the
 * thread's transaction id with the number of outgoing calls open on it (for correlation ids).
 */
package standin;

import java.util.ArrayDeque;
import java.util.Deque;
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
