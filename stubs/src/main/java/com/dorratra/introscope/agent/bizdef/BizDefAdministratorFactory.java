/*
 * Plain stand-in of the APM agent's API (not its code): the agent's business definitions. They come
 * from the profile's bizdef.definitions, a comma separated list of name:URI prefix, where a prefix may
 * end in ?parameter=value. A servlet call whose URI starts with a prefix belongs to that business
 * transaction component (ids count from 1 in the list's order); a definition with a parameter is
 * known only when the call ends (until then the call is marked not yet identified).
 */
package com.dorratra.introscope.agent.bizdef;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITraceSupport;
import com.dorratra.introscope.agent.trace.ITraceSupportFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;

public class BizDefAdministratorFactory implements ITraceSupportFactory {

    private static final String kIdentifiedKey = "introscope.agent.bizDefIdentified";

    private final IAgent fAgent;

    public BizDefAdministratorFactory(IAgent agent) {
        fAgent = agent;
    }

    public ITraceSupport getTraceSupportInstance() {
        return new Support();
    }

    private final class Support implements ITraceSupport, IBizDefSupportBean {

        public IBizTrx getBusinessTransactionComponent(InvocationData data, boolean isStartTrace) {
            Object uri = data.hasServletSupport() ? data.getServletSupport().servletParametersMap.get("URL") : null;
            String definitions = fAgent.IAgent_getIndexedProperties().getProperty("bizdef.definitions");
            if (uri == null || definitions == null) {
                return null;
            }
            String[] list = definitions.split(",");
            for (int i = 0; i < list.length; i++) {
                final String name = list[i].substring(0, list[i].indexOf(':')).trim();
                String prefix = list[i].substring(list[i].indexOf(':') + 1).trim();
                int question = prefix.indexOf('?');
                if (!uri.toString().startsWith(question < 0 ? prefix : prefix.substring(0, question))) {
                    continue;
                }
                if (question >= 0) {
                    if (isStartTrace) {
                        data.put(kIdentifiedKey, Boolean.FALSE);
                        return null;
                    }
                    String[] parameter = prefix.substring(question + 1).split("=");
                    if (!parameter[1].equals(requestParameter(data, parameter[0]))) {
                        continue;
                    }
                }
                data.put(kIdentifiedKey, Boolean.TRUE);
                final long id = i + 1;
                return new IBizTrx() {
                    public String getBizFullName() {
                        return name;
                    }

                    public long getId() {
                        return id;
                    }
                };
            }
            data.put(kIdentifiedKey, Boolean.TRUE);
            return null;
        }

        /** The parameter of the call's request: the called object (a request's own call), else parameter 0. */
        private Object requestParameter(InvocationData data, String name) {
            for (Object request : new Object[] {data.getInvocationObject(),
                    data.getInvocationParameterCount() > 0 ? data.getInvocationParameterAsObject(0) : null}) {
                try {
                    if (request != null) {
                        return request.getClass().getMethod("getParameter", String.class).invoke(request, name);
                    }
                } catch (ReflectiveOperationException e) {
                    // not a request
                }
            }
            return null;
        }
    }
}
