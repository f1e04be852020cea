/*
 * Plain stand-in of the APM agent's API (not the agent's code): one monitored call as the tracers
 * see it (object, arguments, result or exception) and the values that its tracers share.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;

import java.util.HashMap;
import java.util.Map;

import standin.ThreadState;

public class InvocationData {

    private final IAgent fAgent;
    private final ProbeInformation fProbeInformation;
    private final Object fObject;
    private final Object[] fParameters;
    private final Map<String, Object> fValues = new HashMap<String, Object>();
    private Object fReturnValue;
    private Throwable fThrown;
    private IInvocationDataParameterCallback fParameterCallback;

    public InvocationData(IAgent agent, ProbeIdentification probe, Object object, Object[] parameters) {
        fAgent = agent;
        fProbeInformation = new ProbeInformation(probe);
        fObject = object;
        fParameters = parameters == null ? new Object[0] : parameters;
    }

    public IAgent getAgent() {
        return fAgent;
    }

    public ProbeInformation getProbeInformation() {
        return fProbeInformation;
    }

    public Object get(String key) {
        return fValues.get(key);
    }

    public void put(String key, Object value) {
        fValues.put(key, value);
    }

    public Object getInvocationObject() {
        return fObject;
    }

    public int getInvocationParameterCount() {
        return fParameters.length;
    }

    public Object getInvocationParameterAsObject(int index) {
        return fParameters[index];
    }

    /** The outermost blame point of the thread's transaction, if any. */
    public boolean hasFrontBoundary() {
        return ThreadState.get().getFrontBoundary() != null;
    }

    public String getFrontBoundary() {
        return ThreadState.get().getFrontBoundary();
    }

    public boolean hasInvocationThrownException() {
        return fThrown != null;
    }

    public Throwable getInvocationThrownException() {
        return fThrown;
    }

    public Object getInvocationReturnValueAsObject() {
        return fReturnValue;
    }

    /** Set by the agent when the monitored call has returned or thrown. */
    public void setInvocationResult(Object returnValue, Throwable thrown) {
        fReturnValue = returnValue;
        fThrown = thrown;
    }

    public boolean isParameterCallbackInitialized() {
        return fParameterCallback != null;
    }

    /** The callback that the agent asks for the call's transaction-trace parameters. */
    public void setParameterCallback(IInvocationDataParameterCallback callback) {
        fParameterCallback = callback;
    }

    public IInvocationDataParameterCallback getParameterCallback() {
        return fParameterCallback;
    }
}
