/* Plain stand-in of the APM agent's API (not its code): a business transaction component. */
package com.dorratra.introscope.spec.agent.bizdef;

public interface IBizTrx {

    String getBizFullName();

    long getId();
}
