/* Plain stand-in of the APM agent's API (not its code): runs two parameter callbacks in turn. */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

public class CompoundComponentParameterCallback implements IComponentParameterCallback {

    private final IComponentParameterCallback fFirst;
    private final IComponentParameterCallback fSecond;

    public CompoundComponentParameterCallback(IComponentParameterCallback first, IComponentParameterCallback second) {
        fFirst = first;
        fSecond = second;
    }

    public void IComponentParameterCallback_addParameters(Map parameters) {
        if (fFirst != null) {
            fFirst.IComponentParameterCallback_addParameters(parameters);
        }
        if (fSecond != null) {
            fSecond.IComponentParameterCallback_addParameters(parameters);
        }
    }
}
