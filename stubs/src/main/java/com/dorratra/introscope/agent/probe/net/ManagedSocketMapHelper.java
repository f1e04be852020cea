/* Plain stand-in of the APM agent's API (not its code): the agent's socket support. */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.blame.IAppMapStack;

public class ManagedSocketMapHelper {

    public interface ManagedSocketHelperReplayer {
        void executeOnStack(IAppMapStack stack);
    }
}
