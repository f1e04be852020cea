/* Plain stand-in of the APM agent's API (not the agent's code): a name formatter whose names are keyed. */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public interface ICacheableBlameKeyNameFormatter extends INameFormatter {

    Object getObjectKey(IModuleFeedbackChannel feedback, int index, InvocationData data);

    IBlameComponent getKey(IModuleFeedbackChannel feedback, String name, InvocationData data);
}
