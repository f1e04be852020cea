/* Plain stand-in of the APM agent's API (not the agent's code): a repository that counts up and down. */
package com.dorratra.introscope.agent.trace.cas;

public interface ICounterRepository extends IRepository {

    void increase(long time);

    void decrease(long time);
}
