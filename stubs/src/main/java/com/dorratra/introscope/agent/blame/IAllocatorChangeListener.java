/* Plain stand-in of the APM agent's API (not its code): hears a blame stack allocator change. */
package com.dorratra.introscope.agent.blame;

public interface IAllocatorChangeListener {
}
