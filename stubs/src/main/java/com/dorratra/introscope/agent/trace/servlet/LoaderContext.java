/* Plain stand-in of the APM agent's API (not the agent's code): the servlet tracer's parameter accessors. */
package com.dorratra.introscope.agent.trace.servlet;

import java.util.HashMap;
import java.util.Map;

public class LoaderContext {

    private final Map<String, Object> fAccessors = new HashMap<String, Object>();
    private final IUserIDAccessor fUserIdAccessor;

    public LoaderContext(Map<String, Object> accessors, IUserIDAccessor userIdAccessor) {
        fAccessors.putAll(accessors);
        fUserIdAccessor = userIdAccessor;
    }

    /** The accessor configured for a parameter key (such as "httprequest.header.CorID"), or null. */
    public Object getAccessor(String key) {
        return fAccessors.get(key);
    }

    public IUserIDAccessor getUserIdAccessor() {
        return fUserIdAccessor;
    }
}
