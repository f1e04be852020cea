/* Plain stand-in of the APM agent's API (not the agent's code): the application name the agent reports under. */
package com.dorratra.introscope.agent.blame;

import java.util.concurrent.atomic.AtomicReference;

public class ApplicationNameInfo {

    public static final AtomicReference<String> globalApplicationName = new AtomicReference<String>();
}
