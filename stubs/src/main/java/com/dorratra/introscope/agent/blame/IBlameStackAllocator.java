/* Plain stand-in of the APM agent's API (not its code): makes one blame stack for each thread's transaction. */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

public interface IBlameStackAllocator {

    void addAllocatorChangeListener(IAllocatorChangeListener listener);

    IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy);
}
