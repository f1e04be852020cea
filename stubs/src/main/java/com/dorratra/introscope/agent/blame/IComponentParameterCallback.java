/* Plain stand-in of the APM agent's API (not its code): adds parameters to a component when asked. */
package com.dorratra.introscope.agent.blame;

import java.util.Map;

public interface IComponentParameterCallback {

    IComponentParameterCallback kNullCallback = new IComponentParameterCallback() {
        public void IComponentParameterCallback_addParameters(Map parameters) {
        }
    };

    void IComponentParameterCallback_addParameters(Map parameters);
}
