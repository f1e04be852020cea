/* Plain stand-in of the APM agent's API (not the agent's code): a name formatter whose names the agent caches by a key of the call. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public interface ICacheableBlameKeyNameFormatter extends INameFormatter {

    /** The key under which the formatted name of this call is cached. */
    Object getObjectKey(IModuleFeedbackChannel feedback, int index, InvocationData data);

    /** The blame component of the formatted name. */
    IBlameComponent getKey(IModuleFeedbackChannel feedback, String name, InvocationData data);
}
