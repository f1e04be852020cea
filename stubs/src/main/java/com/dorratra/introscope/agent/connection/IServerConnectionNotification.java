/* Plain stand-in of the APM agent's API (not its code): hears the connection to the enterprise manager go up and down. */
package com.dorratra.introscope.agent.connection;

public interface IServerConnectionNotification {

    void connectionUp();

    void connectionDown();
}
