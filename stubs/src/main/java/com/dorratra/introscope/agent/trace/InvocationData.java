/*
 * Plain stand-in of the APM agent's API (not the agent's code): one monitored call as the tracers
 * see it (object, arguments, result or exception, wall-clock times) and the values that its tracers
 * share, including each tracer's component name and started element, by the tracer's index.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.servlet.ServletSupport;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.ThreadState;

public class InvocationData implements IStackElement, ITransactionElement {

    private final IAgent fAgent;
    private final ProbeInformation fProbeInformation;
    private final Object fObject;
    private final Object[] fParameters;
    private final Map<Object, Object> fValues = new HashMap<Object, Object>();
    private Object fReturnValue;
    private Throwable fThrown;
    private InvocationData fParent;
    private Object[] fFactories = new Object[0];
    private ITracer[] fTracers = new ITracer[0];
    private final Map<Integer, String> fComponentNames = new HashMap<Integer, String>();
    private final Map<Integer, Integer> fAppMapStates = new HashMap<Integer, Integer>();
    private int fSamplingTracer = -1;
    private ServletSupport fServletSupport;
    private final Set<String> fAppMapStamps = new HashSet<String>();
    private IInvocationDataParameterCallback fParameterCallback;
    private final Map<Integer, ITransactionElement> fStartCursors = new HashMap<Integer, ITransactionElement>();
    private ITransactionElement fLastStarted;
    private String fComponentName;
    private long fStartTime = System.currentTimeMillis();
    private long fFinishTime;
    private boolean fFinished;
    private boolean fReturned;
    private ITransactionElement fLastFrontendCursor;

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
        fReturned = thrown == null;
    }

    public boolean hasMethodResultAvailable() {
        return fReturned;
    }

    /** A tracer replaces the value the monitored call returns. */
    public void IParameterizedMethodTracer_setReturnValue(Object value) {
        fReturnValue = value;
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

    public void setStartCursorAt(ITransactionElement element, int tracerIndex) {
        fStartCursors.put(Integer.valueOf(tracerIndex), element);
        fLastStarted = element;
    }

    /** The element of the thread's transaction that calls run in now (the last blame point started), or null. */
    public ITransactionElement getCursor() {
        return ThreadState.get().getElements().peek();
    }

    public ITransactionElement getLastFrontendCursor() {
        return fLastFrontendCursor;
    }

    public void setLastFrontendCursor(ITransactionElement element) {
        fLastFrontendCursor = element;
    }

    public ITransactionElement getStartCursorAt(int tracerIndex) {
        return fStartCursors.get(Integer.valueOf(tracerIndex));
    }

    /** The element that a tracer of this call started last, or null. */
    public ITransactionElement getLastStartCursor() {
        return fLastStarted;
    }

    public void setFinished(boolean finished) {
        fFinished = finished;
    }

    /** Set by the agent: the enclosing call, and this call's tracer factories and tracers (null when none). */
    public void setCallContext(InvocationData parent, Object[] factories, ITracer[] tracers) {
        fParent = parent;
        fFactories = factories;
        fTracers = tracers;
    }

    /** The enclosing monitored call, or null. */
    public InvocationData getParent() {
        return fParent;
    }

    public InvocationData getAppMapParent() {
        return fParent;
    }

    public ITransactionElement getStartTransactionElement() {
        InvocationData root = this;
        while (root.fParent != null) {
            root = root.fParent;
        }
        return root;
    }

    public void resetAppMapStamp() {
        fAppMapStamps.clear();
    }

    /** True the first time in its transaction that a call of this path (its methods from the outermost) ends. */
    public boolean hasNewAppMapCursor() {
        StringBuilder path = new StringBuilder();
        for (InvocationData data = this; data != null; data = data.fParent) {
            ProbeIdentification probe = data.fProbeInformation.getProbeIdentification();
            path.append(probe.getProbeClassName()).append('.').append(probe.getProbeMethodName()).append('/');
        }
        return ((InvocationData) getStartTransactionElement()).fAppMapStamps.add(path.toString());
    }

    /** The tracers of the call whose factory is of the type, at their index (null elsewhere). */
    public ITracer[] getTracersByType(Class type) {
        ITracer[] result = new ITracer[fTracers.length];
        for (int i = 0; i < fTracers.length; i++) {
            result[i] = type.isInstance(fFactories[i]) ? fTracers[i] : null;
        }
        return result;
    }

    public boolean hasTracerFactory(Object factory) {
        for (Object f : fFactories) {
            if (f == factory) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTraceFactoryClass(Class type) {
        for (Object f : fFactories) {
            if (type.isInstance(f)) {
                return true;
            }
        }
        return false;
    }

    public IBlameStack getStack(ComponentTracer tracer, boolean create) {
        return tracer.getThreadStacks(create);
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

    public int getAppMapTransactionalStateAt(int tracerIndex) {
        Integer state = fAppMapStates.get(Integer.valueOf(tracerIndex));
        return state == null ? 0 : state.intValue();
    }

    public void setAppMapTransactionalStateAt(int state, int tracerIndex) {
        fAppMapStates.put(Integer.valueOf(tracerIndex), Integer.valueOf(state));
    }

    public int getSamplingTracer() {
        return fSamplingTracer;
    }

    public void setSamplingTracer(int tracerIndex) {
        fSamplingTracer = tracerIndex;
    }

    /** The stand-in agent always has the call's parameters. */
    public boolean hasInvocationParametersAvailable() {
        return true;
    }

    /** The stand-in agent keeps no socket metric names, so there is none for the call. */
    public Object getPartialSocketFormattedName() {
        return null;
    }

    /** The stand-in agent sets no socket metric clamp. */
    public boolean isSocketClamped() {
        return false;
    }

    /** The stand-in agent never aborts a transaction. */
    public boolean isTransactionAborted() {
        return false;
    }

    public boolean hasServletSupport() {
        return getServletSupport() != null;
    }

    /** The servlet support of this call, else of the enclosing call that has one. */
    public ServletSupport getServletSupport() {
        return fServletSupport != null || fParent == null ? fServletSupport : fParent.getServletSupport();
    }

    public void setServletSupport(ServletSupport support) {
        fServletSupport = support;
    }

    public void ensureCrossProcessCache() {
        ComponentTracer.staticGetCrossProcessDataCache();
    }

    public SharedCrossProcessData getSharedCrossProcessData() {
        return ComponentTracer.staticGetCrossProcessDataCache();
    }

    /** The provider of the app map cursor that encloses this call's one, or null. */
    public CrossCorrelationStringParameterProvider getCrossProcessStringParentProvider() {
        return VirtualStack.getParentProvider(this);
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
