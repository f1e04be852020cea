/*
 * Plain stand-in of the APM agent (not the agent's code). It reads a part's directives files and its
 * agent services, starts the services, and runs monitored calls through the tracers that the
 * directives name, recording metrics, log lines, error snapshots and transaction traces.
 *
 * Directives: one tracer per line, fields separated by ';' and trimmed, '#' starts a comment line:
 *   tracer class ; monitored class ; method ; metric name template ; name formatter class ; key=value ; ...
 * The formatter and the parameters may be left empty. A monitored class written @name stands for every
 * class annotated with that annotation, and the method * for every method.
 *
 * Profile keys of the stand-in itself: log.level (default INFO; DEBUG with log.debug=true, TRACE with
 * log.trace=true) and log.level.<module> set the log levels; introscope.agent.profile.location is where
 * the profile is said to come from; names.cache=true caches the names that cacheable formatters give
 * blame points, by their key (ASingleInstanceTracerFactory.formatBlamePointName).
 */
package standin;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.IMetricNameFormatListener;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.TracerAdministrator;
import com.dorratra.introscope.agent.trace.hc2.HttpServletTracer;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.TreeMap;

public class StandInAgent implements IAgent {

    /** A monitored method's body, run between its tracers' start and finish. */
    public interface Body {
        Object run() throws Throwable;
    }

    private final Properties fProfile;
    private final ConfigurationManager fConfiguration;
    private final Module fModule = new Module("Agent");
    private final DataAccumulatorFactory fMetrics = new DataAccumulatorFactory();
    private final List<String> fLog = new ArrayList<String>();
    private final List<String[]> fDirectives = new ArrayList<String[]>();
    private final Map<String, ITracer> fTracers = new HashMap<String, ITracer>();
    private final List<TransactionComponentData> fTraceComponents = new ArrayList<TransactionComponentData>();
    private final List<IEventListener> fTracePostProcessors = new ArrayList<IEventListener>();
    private final IndexedProperties fIndexedProperties;
    private final TracerAdministrator fTracerAdministrator = new TracerAdministrator(this);
    private final ComponentTracer fComponentTracer = new ComponentTracer();
    private final ExtensionAdministrator fExtensions = new ExtensionAdministrator();
    private final EnvironmentAdministrator fEnvironment = new EnvironmentAdministrator();
    private final EnterpriseManager fManager = new EnterpriseManager();
    private final IsengardServerConnectionManager fConnection = new IsengardServerConnectionManager(fManager);
    private long fNow = System.currentTimeMillis();
    private final IntervalHeartbeat fCommonHeartbeat = new IntervalHeartbeat(fNow);
    private final IntervalHeartbeat fConfigHeartbeat = new IntervalHeartbeat(fNow);
    private final List<INameChangeListener> fNameListeners = new ArrayList<INameChangeListener>();
    private final List<IDynamicService> fDynamicServices = new ArrayList<IDynamicService>();
    private final BlameStackFeatureAdministrator fFeatures = new BlameStackFeatureAdministrator();
    private static final AtomicLong kTransactions = new AtomicLong();
    private final List<String> fErrorSnapshots = new CopyOnWriteArrayList<String>();
    private final List<TransactionComponentData> fTraces = new CopyOnWriteArrayList<TransactionComponentData>();
    private final List<IEventListener> fListeners = new CopyOnWriteArrayList<IEventListener>();
    private final Map<Module, SeverityLevel> fLevels = new ConcurrentHashMap<Module, SeverityLevel>();

    private final IModuleFeedbackChannel fFeedback = new IModuleFeedbackChannel() {
        public void log(SeverityLevel level, Module module, String message, Throwable t) {
            if (isLogEnabled(level, module)) {
                synchronized (fLog) {
                    fLog.add("[" + level + "] [" + (module == null ? fModule : module) + "] " + message
                            + (t == null ? "" : " (" + t + ")"));
                }
            }
        }

        public boolean isLogEnabled(SeverityLevel level, Module module) {
            return level.compareTo(getLevel(module)) >= 0;
        }

        public void setLevel(SeverityLevel level, Module module) {
            fLevels.put(module == null ? fModule : module, level);
        }

        public SeverityLevel getLevel(Module module) {
            SeverityLevel level = fLevels.get(module == null ? fModule : module);
            if (level == null) {
                String text = module == null ? null : fProfile.getProperty("log.level." + module);
                if (text == null) {
                    text = fProfile.getProperty("log.level", Boolean.parseBoolean(fProfile.getProperty("log.trace"))
                            ? "TRACE" : Boolean.parseBoolean(fProfile.getProperty("log.debug")) ? "DEBUG" : "INFO");
                }
                level = SeverityLevel.valueOf(text.trim().toUpperCase());
            }
            return level;
        }

        public String getApplicationName() {
            return fProfile.getProperty("agent.name", "Agent");
        }

        public String getModuleName() {
            return fModule.toString();
        }
    };

    /** Runs each task at once, on the caller's thread. */
    private final IExecutionQueue fQueue = new IExecutionQueue() {
        public void IExecutionQueue_addExecutableItem(ASimpleExecutableItem item) {
            item.IExecutableItem_execute();
        }
    };

    private final IStringLocalizer fLocalizer = new IStringLocalizer() {
        public String IStringLocalizer_getLocalizedString(String key) {
            return fProfile.getProperty("text." + key, key);
        }
    };

    private StandInAgent(Properties profile) {
        fProfile = profile;
        fConfiguration = new ConfigurationManager(profile);
        fIndexedProperties = new IndexedProperties(profile);
        fManager.attach(fConnection);
    }

    /** Starts the agent on the profile, the directives files found on the class path, and the services. */
    public static StandInAgent start(Properties profile, String... directivesResources) throws Exception {
        StandInAgent agent = new StandInAgent(profile);
        AgentShim.setAgent(agent);
        for (String resource : directivesResources) {
            agent.readDirectives(resource);
        }
        ServiceLoader<IAgentService> services = ServiceLoader.load(IAgentService.class);
        for (IAgentService service : services) {
            agent.fExtensions.addService(service.getClass().getName());
        }
        for (IAgentService service : services) {
            if (service instanceof IDynamicService) {
                agent.fDynamicServices.add((IDynamicService) service);
            } else {
                agent.startService(service);
            }
        }
        return agent;
    }

    private void startService(IAgentService service) {
        try {
            service.IAgentService_startService(this, new HashMap<String, Object>());
        } catch (Exception e) {
            fFeedback.error("Service " + service.getClass().getName() + " did not start", e);
        }
    }

    /**
     * A dynamic service starts once the directives are in force in the monitored server: after the first
     * monitored call has run through its tracers (so it sees what they found, such as a TIBCO engine).
     */
    private void startDynamicServices() {
        List<IDynamicService> waiting;
        synchronized (fDynamicServices) {
            waiting = new ArrayList<IDynamicService>(fDynamicServices);
            fDynamicServices.clear();
        }
        for (IDynamicService service : waiting) {
            startService(service);
        }
    }

    /** The agent started last, or null. */
    public static StandInAgent running() {
        try {
            IAgent agent = AgentShim.getAgent();
            return agent instanceof StandInAgent ? (StandInAgent) agent : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void readDirectives(String resource) throws Exception {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalArgumentException("No directives file " + resource);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    String[] fields = line.split(";", -1);
                    for (int i = 0; i < fields.length; i++) {
                        fields[i] = fields[i].trim();
                    }
                    if (fields.length < 5) {
                        throw new IllegalArgumentException("Bad directive in " + resource + ": " + line);
                    }
                    fDirectives.add(fields);
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Runs a monitored call to className.methodName (JVM descriptor) through the tracers of its directives. A
     * tracer factory that gives no reentrancy level is not run (the agent needs it to decide about nested calls).
     */
    public Object invoke(String className, String methodName, String descriptor, Object object,
            Object[] parameters, Body body) throws Throwable {
        ProbeIdentification probe = new ProbeIdentification(className, methodName, descriptor);
        InvocationData data = new InvocationData(this, probe, object, parameters);
        List<ITracer> factories = new ArrayList<ITracer>();
        for (int i = 0; i < fDirectives.size(); i++) {
            String[] d = fDirectives.get(i);
            if (matches(d[1], className, object) && (d[2].equals(methodName) || d[2].equals("*"))) {
                factories.add(tracer(i, probe, object, factories));
            }
        }
        ThreadState state = ThreadState.get();
        InvocationData parent = state.currentInvocation();
        state.enter(data);
        // A factory that is shut off, or allocates no tracer for the call, leaves a null.
        ITracer[] tracers = new ITracer[factories.size()];
        for (int i = 0; i < tracers.length; i++) {
            ITracer factory = factories.get(i);
            if (factory instanceof ITracerFactory) {
                ITracerFactory tf = (ITracerFactory) factory;
                tracers[i] = tf.ITracerFactory_isShutoff() || !hasReentrancyLevel(factory) ? null
                        : tf.ITracerFactory_allocateTracer(i, data);
            } else {
                tracers[i] = factory;
            }
        }
        data.setCallContext(parent, factories.toArray(), tracers);
        data.getProbeInformation().setTracerCount(tracers.length);
        if (parameters != null && parameters.length > 0 && isServletRequest(parameters[0])) {
            // the agent's own servlet tracing
            HttpServletTracer.setServletSupport(null, this, data);
        }
        try {
            return run(data, tracers, body);
        } finally {
            if (state.leave()) {
                ComponentTracer.Stacks stacks = fComponentTracer.getThreadStacks(false);
                if (stacks != null) {
                    stacks.IBlameStack_tearDown();
                }
                state.transaction().clear();
            }
            if (!factories.isEmpty()) {
                startDynamicServices();
            }
        }
    }

    private Object run(InvocationData data, ITracer[] tracers, Body body) throws Throwable {
        for (int i = 0; i < tracers.length; i++) {
            if (tracers[i] != null) {
                tracers[i].ITracer_startTrace(i, data);
            }
        }
        Object result = null;
        Throwable thrown = null;
        try {
            result = body.run();
        } catch (Throwable t) {
            thrown = t;
        }
        data.setInvocationResult(result, thrown);
        for (int i = tracers.length - 1; i >= 0; i--) {
            if (tracers[i] != null) {
                tracers[i].ITracer_finishTrace(i, data);
            }
        }
        if (data.isParameterCallbackInitialized()) {
            Map<String, Object> traceParameters = new TreeMap<String, Object>();
            data.getParameterCallback().IInvocationDataParameterCallback_addParameters(data, traceParameters);
            synchronized (fTraceComponents) {
                ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
                fTraceComponents.add(new TransactionComponentData(probe.getProbeClassName() + "." + probe.getProbeMethodName(),
                        traceParameters));
            }
        }
        if (thrown != null) {
            throw thrown;
        }
        return result;
    }

    private static boolean hasReentrancyLevel(ITracer factory) {
        return !(factory instanceof ASingleInstanceTracerFactory)
                || ((ASingleInstanceTracerFactory) factory).ITracerFactory_getReentrancyLevel() != null;
    }

    private static boolean isServletRequest(Object object) {
        try {
            return object != null && Class.forName("javax.servlet.ServletRequest", false,
                    object.getClass().getClassLoader()).isInstance(object);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean matches(String monitored, String className, Object object) {
        if (!monitored.startsWith("@")) {
            return monitored.equals(className);
        }
        for (Annotation annotation : object == null ? new Annotation[0] : object.getClass().getAnnotations()) {
            if (annotation.annotationType().getName().equals(monitored.substring(1))) {
                return true;
            }
        }
        return false;
    }

    /** Runs a monitored call whose result is already known. */
    public Object call(String className, String methodName, String descriptor, Object object,
            Object[] parameters, final Object result) throws Throwable {
        return invoke(className, methodName, descriptor, object, parameters, new Body() {
            public Object run() {
                return result;
            }
        });
    }

    /**
     * Runs the body as a transaction that the agent's own front end (a servlet, say) names: the front
     * end is the transaction's outermost call (see beginTransaction and endTransaction).
     */
    public Object frontend(String frontBoundary, Body body) throws Throwable {
        ThreadState state = ThreadState.get();
        boolean outermost = state.currentInvocation() == null;
        state.enter(new InvocationData(this, new ProbeIdentification("Frontends", frontBoundary, "()V"), null, null));
        if (outermost) {
            beginTransaction();
        }
        state.push(frontBoundary);
        try {
            return body.run();
        } finally {
            if (outermost) {
                endTransaction(frontBoundary);
            } else {
                state.remove(frontBoundary);
            }
            if (state.leave()) {
                state.transaction().clear();
            }
        }
    }

    /** Starts the thread's transaction with a new trace id (the cross-process parameter TxnTraceId). */
    public void beginTransaction() {
        ThreadState.get().clear();
        ComponentTracer.staticGetCrossProcessDataCache().addParamOut("TxnTraceId", "TxnTrace-" + kTransactions.incrementAndGet());
    }

    /**
     * Ends the thread's transaction: an error noted at its boundary counts under the front end's Errors
     * Per Interval; its trace (the parameters added and the cross-process parameters a call leaving now
     * would carry) goes to the trace event post processors and event listeners (finishTransactionTrace)
     * and is kept.
     */
    public void endTransaction(String frontBoundary) {
        ThreadState thread = ThreadState.get();
        if (thread.hasBoundaryError()) {
            fMetrics.record(frontBoundary + ":Errors Per Interval", DataAccumulatorFactory.kIntervalCounter, 1);
        }
        Map<String, Object> parameters = new LinkedHashMap<String, Object>(thread.getTraceParameters());
        parameters.putAll(ComponentTracer.staticGetCrossProcessDataCache().prepareOutgoing());
        TransactionComponentData trace = new TransactionComponentData(frontBoundary, parameters);
        finishTransactionTrace(trace);
        fTraces.add(trace);
        thread.clear();
        thread.transaction().remove(SharedCrossProcessData.class);
    }

    /** Keeps an error snapshot; false when error snapshots are off (introscope.agent.errorsnapshots.enable). */
    public boolean recordErrorSnapshot(String component, String message) {
        if ("false".equalsIgnoreCase(fProfile.getProperty("introscope.agent.errorsnapshots.enable", "").trim())) {
            return false;
        }
        fErrorSnapshots.add(component + ": " + message);
        return true;
    }

    /**
     * The directive's tracer for the method, made on its first call. A new tracer that hears metric
     * names is made a listener of the method's other tracer factories, and a new factory gets the
     * method's listeners made before it.
     */
    private synchronized ITracer tracer(int index, ProbeIdentification probe, Object object, List<ITracer> before)
            throws Exception {
        String[] d = fDirectives.get(index);
        String key = index + "|" + probe.getProbeClassName() + "|" + probe.getProbeMethodName() + "|"
                + probe.getProbeMethodDescriptor();
        ITracer tracer = fTracers.get(key);
        if (tracer == null) {
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put(ASingleInstanceTracerFactory.kMetricNameKey, d[3]);
            attributes.put(ASingleInstanceTracerFactory.kNameFormatterKey, d[4]);
            for (int i = 5; i < d.length; i++) {
                int eq = d[i].indexOf('=');
                if (eq > 0) {
                    attributes.put(d[i].substring(0, eq).trim(), d[i].substring(eq + 1).trim());
                }
            }
            tracer = (ITracer) Class.forName(d[0])
                    .getConstructor(IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class)
                    .newInstance(this, new AttributeListing(attributes), probe, object);
            fTracers.put(key, tracer);
            if (!hasReentrancyLevel(tracer)) {
                fFeedback.error("Tracer " + d[0] + " gives no reentrancy level; it is not run");
            }
            for (ITracer other : before) {
                if (tracer instanceof IMetricNameFormatListener && other instanceof ITracerFactory) {
                    ((ITracerFactory) other).ITracerFactory_addMetricNameFormatListener((IMetricNameFormatListener) tracer);
                }
                if (other instanceof IMetricNameFormatListener && tracer instanceof ITracerFactory) {
                    ((ITracerFactory) tracer).ITracerFactory_addMetricNameFormatListener((IMetricNameFormatListener) other);
                }
            }
        }
        return tracer;
    }

    public IModuleFeedbackChannel IAgent_getModuleFeedback() {
        return fFeedback;
    }

    public ConfigurationManager IAgent_getConfigurationManager() {
        return fConfiguration;
    }

    public Module IAgent_getModule() {
        return fModule;
    }

    public IStringLocalizer IAgent_getStringLocalizer() {
        return fLocalizer;
    }

    public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
        return fMetrics;
    }

    /** The transaction-trace components of the calls whose tracers gave trace parameters. */
    public List<TransactionComponentData> getTraceComponents() {
        synchronized (fTraceComponents) {
            return new ArrayList<TransactionComponentData>(fTraceComponents);
        }
    }

    public synchronized void addTransactionTraceEventPostProcessor(IEventListener listener) {
        fTracePostProcessors.add(listener);
    }

    public synchronized List<IEventListener> getTransactionTraceEventPostProcessors() {
        return new ArrayList<IEventListener>(fTracePostProcessors);
    }

    /** A transaction trace has finished: its root goes to every trace event post processor and event listener. */
    public void finishTransactionTrace(TransactionComponentData root) {
        for (IEventListener listener : getTransactionTraceEventPostProcessors()) {
            listener.noticeEvent(root);
        }
        for (IEventListener listener : fListeners) {
            listener.noticeEvent(root);
        }
    }

    public void addEventListener(IEventListener listener) {
        fListeners.add(listener);
    }

    public BlameStackFeatureAdministrator getBlameStackFeatureAdministrator() {
        return fFeatures;
    }

    /** The name the application server's callback gave, else agent.name of the profile, else "Agent". */
    public String getAgentName() {
        String name = fEnvironment.getAgentName();
        return name != null ? name : fProfile.getProperty("agent.name", "Agent");
    }

    public IResource IAgent_getConfigurationResource() {
        return new FileBasedResource(new File(fProfile.getProperty("introscope.agent.profile.location",
                "agent.profile")).getAbsolutePath());
    }

    public IExecutionQueue IAgent_getSharedAsyncQueue() {
        return fQueue;
    }

    public void IAgent_safeReportError(String message, Throwable t) {
        fFeedback.error(message, t);
    }

    public IndexedProperties IAgent_getIndexedProperties() {
        return fIndexedProperties;
    }

    public TracerAdministrator IAgent_getTracerAdministrator() {
        return fTracerAdministrator;
    }

    public ComponentTracer IAgent_getComponentTracer() {
        return fComponentTracer;
    }

    public ExtensionAdministrator IAgent_getExtensionAdministrator() {
        return fExtensions;
    }

    public IGuaranteedCounter IAgent_getGuaranteedCounter() {
        final AtomicInteger count = new AtomicInteger();
        return new IGuaranteedCounter() {
            public int next() {
                return count.incrementAndGet();
            }

            public int prev() {
                return count.decrementAndGet();
            }

            public int peek() {
                return count.get();
            }

            public void reset() {
                count.set(0);
            }
        };
    }

    public IntervalHeartbeat IAgent_getCommonHeartbeat() {
        return fCommonHeartbeat;
    }

    public IntervalHeartbeat IAgent_getConfigHeartbeat() {
        return fConfigHeartbeat;
    }

    public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {
        return fConnection;
    }

    public EnvironmentAdministrator IAgent_getEnvironmentAdministrator() {
        return fEnvironment;
    }

    /** Host, process and agent name: the profile's agent.host, agent.process and agent.name, or the defaults. */
    public String[] IAgent_getHostProcessAgentTriplet() {
        String host = fProfile.getProperty("agent.host");
        if (host == null) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                host = "localhost";
            }
        }
        return new String[] {host, fProfile.getProperty("agent.process", "Java Process"), getAgentName()};
    }

    /** The stand-in always reports to its in-process enterprise manager. */
    public boolean IAgent_isIsengardEnabled() {
        return true;
    }

    public synchronized void IAgent_addNameChangeListener(INameChangeListener listener) {
        fNameListeners.add(listener);
    }

    public synchronized void IAgent_addNegotiatedNameChangeListener(INameChangeListener listener) {
        fNameListeners.add(listener);
    }

    /** The in-process enterprise manager that the agent reports to. */
    public EnterpriseManager getEnterpriseManager() {
        return fManager;
    }

    /**
     * Time passes: the agent's clock moves on by the given milliseconds, the heartbeat behaviours
     * whose time has come run, and the queued commands go to the enterprise manager.
     */
    public void tick(long elapsedMillis) {
        long now;
        synchronized (this) {
            fNow += elapsedMillis;
            now = fNow;
        }
        fCommonHeartbeat.tick(now);
        fConfigHeartbeat.tick(now);
        fConnection.deliver();
    }

    /** Runs the body as the transactions of a call that arrived with these cross-process values. */
    public Object remote(Map<String, Object> incoming, Body body) throws Throwable {
        ThreadState.get().setIncoming(incoming);
        try {
            return body.run();
        } finally {
            ThreadState.get().setIncoming(null);
        }
    }

    /** The cross-process values that a call leaving the thread's transaction now would carry. */
    public Map<String, Object> outgoing() {
        return ComponentTracer.staticGetCrossProcessDataCache().prepareOutgoing();
    }

    /**
     * The agent's own network tracing notes a server (ServerSocket, ServerSocketChannel or a receiving
     * DatagramChannel) listening on its address.
     */
    public void listening(Object server) throws java.io.IOException {
        if (server instanceof ServerSocket) {
            Endpoints.addServer(((ServerSocket) server).getLocalSocketAddress());
        } else if (server instanceof ServerSocketChannel) {
            Endpoints.addServer(((ServerSocketChannel) server).getLocalAddress());
        } else if (server instanceof DatagramChannel) {
            Endpoints.addServer(((DatagramChannel) server).getLocalAddress());
        }
    }

    public List<String> getLog() {
        synchronized (fLog) {
            return new ArrayList<String>(fLog);
        }
    }

    /** The error snapshots kept, each "component: message". */
    public List<String> getErrorSnapshots() {
        return new ArrayList<String>(fErrorSnapshots);
    }

    /** The transaction traces kept, after the event listeners saw them. */
    public List<TransactionComponentData> getTraces() {
        return new ArrayList<TransactionComponentData>(fTraces);
    }

    /**
     * What the agent recorded: metrics, trace parameters, error snapshots and transaction traces (if
     * any), then log lines and what the enterprise manager received.
     */
    public String report() {
        StringBuilder out = new StringBuilder("Metrics:\n");
        for (Map.Entry<String, Long> metric : fMetrics.getValues().entrySet()) {
            out.append("  ").append(metric.getKey()).append(" = ").append(metric.getValue())
               .append(" (").append(fMetrics.getKind(metric.getKey())).append(")\n");
        }
        for (Map.Entry<String, String> metric : fMetrics.getStrings().entrySet()) {
            out.append("  ").append(metric.getKey()).append(" = ").append(metric.getValue()).append('\n');
        }
        List<TransactionComponentData> components = getTraceComponents();
        out.append(components.isEmpty() ? "" : "Trace parameters:\n");
        for (TransactionComponentData component : components) {
            out.append("  ").append(component.getResource()).append(' ').append(component.getParameters()).append('\n');
        }
        out.append(fErrorSnapshots.isEmpty() ? "" : "Error snapshots:\n");
        for (String error : fErrorSnapshots) {
            out.append("  ").append(error).append('\n');
        }
        out.append(fTraces.isEmpty() ? "" : "Transaction traces:\n");
        for (TransactionComponentData trace : fTraces) {
            out.append("  ").append(trace).append('\n');
        }
        out.append("Log:\n");
        for (String line : getLog()) {
            out.append("  ").append(line).append('\n');
        }
        String named = fEnvironment.getAgentName();
        out.append(named == null ? "" : "Agent name (from the application server): " + named + "\n");
        String manager = fManager.report();
        return manager.indexOf('\n') == manager.length() - 1 ? out.toString() : out.append(manager).toString();
    }
}
