/* Plain stand-in of the APM agent's API (not its code): a tracer factory that says what the agent may cache. */
package com.dorratra.introscope.agent.trace;

public interface ICacheableInvocationDataTracerFactory {

    boolean canCacheInvocationData();

    boolean canCacheTracerInstances();

    boolean canCacheComponentNames();
}
