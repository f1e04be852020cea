/* Plain stand-in of the APM agent's API (not its code): the base of the agent's beans. */
package com.dorratra.isengard.container.beans;

public abstract class AIsengardBean {
}
