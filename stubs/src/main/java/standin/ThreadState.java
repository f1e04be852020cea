/*
 * Plain stand-in of the APM agent's per-thread state (not the agent's code): what the tracers of one
 * thread share, such as the blame stack whose bottom is the transaction's front boundary.
 */
package standin;

import java.util.ArrayDeque;
import java.util.Deque;

public class ThreadState {

    private static final ThreadLocal<ThreadState> kState = new ThreadLocal<ThreadState>() {
        protected ThreadState initialValue() {
            return new ThreadState();
        }
    };

    private final Deque<String> fBlameStack = new ArrayDeque<String>();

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
}
