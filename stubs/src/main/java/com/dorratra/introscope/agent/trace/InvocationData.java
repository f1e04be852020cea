/*
 * Plain stand-in of the APM agent's API (not the agent's code): one monitored call as the tracers
 * see it (object, arguments, result or exception, wall-clock times) and the values that its tracers
 * share: the data map, the component name each tracer gave, the transaction element each started.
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
    private final IStackElement fParent;
    private Object fReturnValue;
    private boolean fReturned;
    private Throwable fThrown;
    private long fStartTime;
    private long fFinishTime;
    private IInvocationDataParameterCallback fParameterCallback;
    private ITransactionElement fLastFrontendCursor;

    public InvocationData(IAgent agent, ProbeIdentification probe, Object object, Object[] parameters) {
        fAgent = agent;
        fProbeInformation = new ProbeInformation(probe);
        fObject = object;
        fParameters = parameters == null ? new Object[0] : parameters;
        fParent = ThreadState.get().peekCall();
        fLastFrontendCursor = fParent == null ? null : fParent.getLastFrontendCursor();
        fStartTime = System.currentTimeMillis();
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

    public boolean hasInvocationParametersAvailable() {
        return fParameters.length > 0;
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

    public boolean hasMethodResultAvailable() {
        return fReturned;
    }

    public Object getInvocationReturnValueAsObject() {
        return fReturnValue;
    }

    /** A tracer replaces the value the monitored call returns. */
    public void IParameterizedMethodTracer_setReturnValue(Object value) {
        fReturnValue = value;
    }

    /** Set by the agent when the monitored call has returned or thrown. */
    public void setInvocationResult(Object returnValue, Throwable thrown) {
        fReturnValue = returnValue;
        fReturned = thrown == null;
        fThrown = thrown;
        fFinishTime = System.currentTimeMillis();
    }

    public long getWallClockStartTime() {
        return fStartTime;
    }

    public long getWallClockFinishTime() {
        return fFinishTime;
    }

    /** The name the tracer at this index gave the call. */
    public String getComponentNameAt(int index) {
        return fComponentNames.get(Integer.valueOf(index));
    }

    public void setComponentNameAt(String name, int index) {
        fComponentNames.put(Integer.valueOf(index), name);
    }

    /** The name the last tracer to name the call gave it. */
    public String getComponentName() {
        int last = -1;
        for (Integer index : fComponentNames.keySet()) {
            last = Math.max(last, index.intValue());
        }
        return last < 0 ? null : fComponentNames.get(Integer.valueOf(last));
    }

    public void setParameterCallback(IInvocationDataParameterCallback callback) {
        fParameterCallback = callback;
    }

    public boolean isParameterCallbackInitialized() {
        return fParameterCallback != null;
    }

    public IInvocationDataParameterCallback getParameterCallback() {
        return fParameterCallback;
    }

    /** The transaction element the thread is in: the last one started and not yet ended. */
    public ITransactionElement getCursor() {
        return ThreadState.get().getCursor();
    }

    /** The tracer at this index started the element; it becomes the thread's cursor. */
    public void setStartCursorAt(ITransactionElement element, int index) {
        fStartCursors.put(Integer.valueOf(index), element);
        ThreadState.get().setCursor(element);
    }

    public ITransactionElement getStartCursorAt(int index) {
        return fStartCursors.get(Integer.valueOf(index));
    }

    public ITransactionElement getLastFrontendCursor() {
        return fLastFrontendCursor;
    }

    public void setLastFrontendCursor(ITransactionElement element) {
        fLastFrontendCursor = element;
    }

    public IStackElement getParent() {
        return fParent;
    }
}
