/* Plain stand-in of the APM agent's API (not its code): hands on one parameter or a map of them, set when made. */
package com.dorratra.introscope.agent.blame;

import java.util.HashMap;
import java.util.Map;

public class PreformedCallback implements IComponentParameterCallback {

    protected String fName1;
    protected String fValue1;
    protected HashMap fParams;

    public PreformedCallback(HashMap params) {
        fParams = params;
    }

    public PreformedCallback(String name, String value) {
        fName1 = name;
        fValue1 = value;
    }

    public void IComponentParameterCallback_addParameters(Map parameters) {
        if (fName1 != null) {
            parameters.put(fName1, fValue1);
        }
        if (fParams != null) {
            parameters.putAll(fParams);
        }
    }
}
