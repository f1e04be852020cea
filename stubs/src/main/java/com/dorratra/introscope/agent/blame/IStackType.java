/* Plain stand-in of the APM agent's API (not its code): the kind of an app map stack, compared by identity. */
package com.dorratra.introscope.agent.blame;

public interface IStackType {
}
