/*
 * Plain stand-in of the enterprise manager's transaction-trace session (not its code): it asks the
 * session's filter about each finished trace. The filter decides node by node, the root first and then
 * each sub-tree in order, until one node gives TRUE or FALSE; when none does, its final answer counts.
 */
package standin;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.ACustomTransactionTraceFilter;

public class TraceSession {

    public static boolean collects(ACustomTransactionTraceFilter filter, IEventDataNode trace) {
        Boolean decided = decide(filter, trace);
        return decided == null ? filter.shouldCollectFinal() : decided.booleanValue();
    }

    private static Boolean decide(ACustomTransactionTraceFilter filter, IEventDataNode node) {
        Boolean decided = filter.shouldCollectHead(node.getParameters());
        for (int i = 0; decided == null && i < node.getSubNodeCount(); i++) {
            decided = decide(filter, node.getSubNode(i));
        }
        return decided;
    }
}
