/*
 * Plain stand-in of the APM agent's API (not the agent's code): one monitored call as the tracers
 * see it (object, arguments, result or exception, wall-clock times) and the values that its tracers
 * share, including each tracer's component name and started element, by the tracer's index.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.HashMap;
import java.util.Map;

import standin.ThreadState;

public class InvocationData implements IStackElement {

    private final IAgent fAgent;
    private final ProbeInformation fProbeInformation;
    private final Object fObject;
    private final Object[] fParameters;
    private final Map<Object, Object> fValues = new HashMap<Object, Object>();
    private final Map<Integer, String> fComponentNames = new HashMap<Integer, String>();
    private final Map<Integer, ITransactionElement> fStartCursors = new HashMap<Integer, ITransactionElement>();
    private ITransactionElement fLastStarted;
    private String fComponentName;
    private IInvocationDataParameterCallback fParameterCallback;
    private Object fReturnValue;
    private Throwable fThrown;
    private long fStartTime = System.currentTimeMillis();
    private long fFinishTime;
    private boolean fFinished;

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

    public Object get(Object key) {
        return fValues.get(key);
    }

    public void put(Object key, Object value) {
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
        fFinishTime = System.currentTimeMillis();
    }

    public void storeWallClockStartTime() {
        fStartTime = System.currentTimeMillis();
    }

    public long getWallClockStartTime() {
        return fStartTime;
    }

    public long getWallClockFinishTime() {
        return fFinishTime;
    }

    public long getWallClockElapsedTime() {
        return fFinishTime - fStartTime;
    }

    public int getWallClockElapsedTimeAsInt() {
        return (int) getWallClockElapsedTime();
    }

    public String getComponentNameAt(int tracerIndex) {
        return fComponentNames.get(Integer.valueOf(tracerIndex));
    }

    public void setComponentNameAt(String name, int tracerIndex) {
        fComponentNames.put(Integer.valueOf(tracerIndex), name);
        fComponentName = name;
    }

    /** The component name set last by any tracer of the call. */
    public String getComponentName() {
        return fComponentName;
    }

    public void setStartCursorAt(ITransactionElement element, int tracerIndex) {
        fStartCursors.put(Integer.valueOf(tracerIndex), element);
        fLastStarted = element;
    }

    public ITransactionElement getStartCursorAt(int tracerIndex) {
        return fStartCursors.get(Integer.valueOf(tracerIndex));
    }

    /** The element that a tracer of this call started last, or null. */
    public ITransactionElement getLastStartCursor() {
        return fLastStarted;
    }

    public boolean isParameterCallbackInitialized() {
        return fParameterCallback != null;
    }

    public void setParameterCallback(IInvocationDataParameterCallback callback) {
        fParameterCallback = callback;
    }

    public IInvocationDataParameterCallback getParameterCallback() {
        return fParameterCallback;
    }

    public void setFinished(boolean finished) {
        fFinished = finished;
    }

    public boolean isFinished() {
        return fFinished;
    }
}
