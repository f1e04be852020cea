/* Plain stand-in of the APM agent's API (not its code): hands on the parameters gathered into it. */
package com.dorratra.introscope.agent.blame;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterGatheringCallback implements IComponentParameterCallback {

    private final Map<String, String> fParameters = new LinkedHashMap<String, String>();

    public void addParameter(String name, String value) {
        fParameters.put(name, value);
    }

    public void IComponentParameterCallback_addParameters(Map parameters) {
        parameters.putAll(fParameters);
    }
}
