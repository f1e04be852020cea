/* Plain stand-in of the APM agent's API (not the agent's code): a business transaction. */
package com.dorratra.introscope.spec.agent.bizdef;

public interface IBizTrx {
}
