/*
 * Plain stand-in of the APM agent's API (not the agent's code): one monitored call as the tracers
 * see it (object, arguments, result or exception, wall-clock times) and the values that its tracers
 * share: the data map, the component name each tracer gave, the transaction element each started.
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
    private boolean fReturned;
    private Throwable fThrown;
    private long fStartTime = System.currentTimeMillis();
    private long fFinishTime;
    private final Map<Integer, ITransactionElement> fStartCursors = new HashMap<Integer, ITransactionElement>();
    private ITransactionElement fLastFrontendCursor;
    private InvocationData fParent;
    private Object[] fFactories = new Object[0];
    private ITracer[] fTracers = new ITracer[0];
    private final Map<Integer, String> fComponentNames = new HashMap<Integer, String>();
    private final Map<Integer, Integer> fAppMapStates = new HashMap<Integer, Integer>();
    private int fSamplingTracer = -1;
    private ServletSupport fServletSupport;
    private final Set<String> fAppMapStamps = new HashSet<String>();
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

    /** The call's start is now. */
    public void storeWallClockStartTime() {
        fStartTime = System.currentTimeMillis();
    }

    /** From the start to the finish, or to now while the call runs. */
    public long getWallClockElapsedTime() {
        return (fFinishTime == 0 ? System.currentTimeMillis() : fFinishTime) - fStartTime;
    }

    public int getWallClockElapsedTimeAsInt() {
        return (int) getWallClockElapsedTime();
    }

    /** The name the last tracer to name the call gave it. */
    public String getComponentName() {
        int last = -1;
        for (Integer index : fComponentNames.keySet()) {
            last = Math.max(last, index.intValue());
        }
        return last < 0 ? null : fComponentNames.get(Integer.valueOf(last));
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

    /** How many tracers the call's directives give it. */
    public int getTracerCount() {
        return fTracers.length;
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
