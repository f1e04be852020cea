/* Plain stand-in of the APM agent's API (not its code): a blame stack that records app map components. */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;

import java.util.HashMap;

public interface IAppMapStack {

    void addMapComponent(IStackType type, String component);

    void addMapComponent(IStackType type, String component, String paramName, String paramValue);

    void addMapComponent(IStackType type, String component, HashMap params);

    void removeMapComponent(IStackType type, String component);

    void removeMapComponent(IStackType type, String component, IComponentParameterCallback endCallback);

    void directAddMapComponent(String component, HashMap parameters);

    void directRemoveMapComponent(String component, IComponentParameterCallback endCallback,
            IAppMapDecisionSupportBean.ICallBackOnSent callbackOnError);

    void directRemoveMapComponent(String component, IComponentParameterCallback endCallback);

    boolean peekLastMapComponentWasMe(IStackType type, String component);

    void popMapComponent(IStackType type, String component);

    IStackType getStackType();

    void addRootParameter(String key, String value);
}
