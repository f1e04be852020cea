/* Plain stand-in of the APM agent's API (not the agent's code): a repository that counts (concurrent invocations). */
package com.dorratra.introscope.agent.trace.cas;

public interface ICounterRepository extends IRepository {

    /** One less, at the given time. */
    void decrease(long time);
}
