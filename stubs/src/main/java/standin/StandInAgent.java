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
 * Profile keys of the stand-in itself: log.level (default INFO, or DEBUG with log.debug=true) and
 * log.level.<module> set the log levels; introscope.agent.profile.location is where the profile is said to come from.
 */
package standin;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IEventListener;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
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
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StandInAgent implements IAgent {

    /** A monitored method's body, run between its tracers' start and finish. */
    public interface Body {
        Object run() throws Throwable;
    }

    private static final AtomicLong kTransactions = new AtomicLong();

    private final Properties fProfile;
    private final ConfigurationManager fConfiguration;
    private final IndexedProperties fProperties;
    private final Module fModule = new Module("Agent");
    private final DataAccumulatorFactory fMetrics = new DataAccumulatorFactory();
    private final ComponentTracer fComponentTracer = new ComponentTracer();
    private final IntervalHeartbeat fHeartbeat = new IntervalHeartbeat();
    private final List<String> fLog = new ArrayList<String>();
    private final List<String> fErrorSnapshots = new CopyOnWriteArrayList<String>();
    private final List<TransactionComponentData> fTraces = new CopyOnWriteArrayList<TransactionComponentData>();
    private final List<IEventListener> fListeners = new CopyOnWriteArrayList<IEventListener>();
    private final List<TransactionComponentData> fTraceComponents = new ArrayList<TransactionComponentData>();
    private final List<IEventListener> fTracePostProcessors = new ArrayList<IEventListener>();
    private final List<String[]> fDirectives = new ArrayList<String[]>();
    private final Map<String, ITracer> fTracers = new HashMap<String, ITracer>();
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
                level = SeverityLevel.valueOf((text == null ? fProfile.getProperty("log.level",
                        Boolean.parseBoolean(fProfile.getProperty("log.debug")) ? "DEBUG" : "INFO") : text)
                        .trim().toUpperCase());
            }
            return level;
        }

        public String getApplicationName() {
            return fProfile.getProperty("introscope.agent.agentName", "Agent");
        }

        public String getModuleName() {
            return fModule.toString();
        }
    };

    private final IStringLocalizer fLocalizer = new IStringLocalizer() {
        public String IStringLocalizer_getLocalizedString(String key) {
            return fProfile.getProperty("text." + key, key);
        }
    };

    /** Runs each task at once, on the caller's thread. */
    private final IExecutionQueue fQueue = new IExecutionQueue() {
        public void IExecutionQueue_addExecutableItem(ASimpleExecutableItem item) {
            item.IExecutableItem_execute();
        }
    };

    private StandInAgent(Properties profile) {
        fProfile = profile;
        fConfiguration = new ConfigurationManager(profile);
        fProperties = new IndexedProperties(profile);
    }

    /** Starts the agent on the profile, the directives files found on the class path, and the services. */
    public static StandInAgent start(Properties profile, String... directivesResources) throws Exception {
        StandInAgent agent = new StandInAgent(profile);
        AgentShim.setAgent(agent);
        for (String resource : directivesResources) {
            agent.readDirectives(resource);
        }
        for (IAgentService service : ServiceLoader.load(IAgentService.class)) {
            try {
                service.IAgentService_startService(agent, new HashMap<String, Object>());
            } catch (Exception e) {
                agent.fFeedback.error("Service " + service.getClass().getName() + " did not start", e);
            }
        }
        return agent;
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
     * Runs a monitored call to className.methodName (JVM descriptor) through the tracers of its directives:
     * starts in directive order, finishes in reverse order. A shut-off tracer is not run, nor one that gives no
     * reentrancy level (the agent needs it to decide about nested calls).
     */
    public Object invoke(String className, String methodName, String descriptor, Object object,
            Object[] parameters, Body body) throws Throwable {
        ProbeIdentification probe = new ProbeIdentification(className, methodName, descriptor);
        InvocationData data = new InvocationData(this, probe, object, parameters);
        List<ITracer> tracers = new ArrayList<ITracer>();
        for (int i = 0; i < fDirectives.size(); i++) {
            String[] d = fDirectives.get(i);
            if (matches(d[1], className, object) && (d[2].equals(methodName) || d[2].equals("*"))) {
                ITracer tracer = tracer(i, probe, object);
                if (!(tracer instanceof ASingleInstanceTracerFactory)
                        || !((ASingleInstanceTracerFactory) tracer).ITracerFactory_isShutoff()
                        && ((ASingleInstanceTracerFactory) tracer).ITracerFactory_getReentrancyLevel() != null) {
                    tracers.add(tracer);
                }
            }
        }
        data.getProbeInformation().setTracerCount(tracers.size());
        for (int i = 0; i < tracers.size(); i++) {
            tracers.get(i).ITracer_startTrace(i, data);
        }
        Object result = null;
        Throwable thrown = null;
        try {
            result = body.run();
        } catch (Throwable t) {
            thrown = t;
        }
        data.setInvocationResult(result, thrown);
        for (int i = tracers.size() - 1; i >= 0; i--) {
            tracers.get(i).ITracer_finishTrace(i, data);
        }
        if (data.isParameterCallbackInitialized()) {
            Map<String, Object> traceParameters = new TreeMap<String, Object>();
            data.getParameterCallback().IInvocationDataParameterCallback_addParameters(data, traceParameters);
            synchronized (fTraceComponents) {
                fTraceComponents.add(new TransactionComponentData(className + "." + methodName, traceParameters));
            }
        }
        if (thrown != null) {
            throw thrown;
        }
        return result;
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

    /** Runs the body as a transaction that the agent's own front end (a servlet, say) names. */
    public Object frontend(String frontBoundary, Body body) throws Throwable {
        beginTransaction();
        ThreadState.get().push(frontBoundary);
        try {
            return body.run();
        } finally {
            endTransaction(frontBoundary);
        }
    }

    /** Starts the thread's transaction with a new trace id (parameter TxnTraceId). */
    public void beginTransaction() {
        ThreadState.get().clear();
        ThreadState.get().getParamsOut().put("TxnTraceId", "TxnTrace-" + kTransactions.incrementAndGet());
    }

    /**
     * Ends the thread's transaction: an error noted at its boundary counts under the front end's Errors
     * Per Interval; its trace (the parameters added and the cross-process parameters) goes to the trace
     * event post processors and event listeners (finishTransactionTrace) and is kept.
     */
    public void endTransaction(String frontBoundary) {
        ThreadState thread = ThreadState.get();
        if (thread.hasBoundaryError()) {
            fMetrics.record(frontBoundary + ":Errors Per Interval", DataAccumulatorFactory.kIntervalCounter, 1);
        }
        Map<String, Object> parameters = new LinkedHashMap<String, Object>(thread.getTraceParameters());
        parameters.putAll(thread.getParamsOut());
        TransactionComponentData trace = new TransactionComponentData(frontBoundary, parameters);
        finishTransactionTrace(trace);
        fTraces.add(trace);
        thread.clear();
    }

    /** Keeps an error snapshot; false when error snapshots are off. */
    public boolean recordErrorSnapshot(String component, String message) {
        if ("false".equalsIgnoreCase(fProperties.getTrimmedProperty("introscope.agent.errorsnapshots.enable"))) {
            return false;
        }
        fErrorSnapshots.add(component + ": " + message);
        return true;
    }

    private synchronized ITracer tracer(int index, ProbeIdentification probe, Object object) throws Exception {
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
            if (tracer instanceof ASingleInstanceTracerFactory
                    && ((ASingleInstanceTracerFactory) tracer).ITracerFactory_getReentrancyLevel() == null) {
                fFeedback.error("Tracer " + d[0] + " gives no reentrancy level; it is not run");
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

    public ComponentTracer IAgent_getComponentTracer() {
        return fComponentTracer;
    }

    public IndexedProperties IAgent_getIndexedProperties() {
        return fProperties;
    }

    public IResource IAgent_getConfigurationResource() {
        return new FileBasedResource(new File(fProfile.getProperty("introscope.agent.profile.location",
                "IntroscopeAgent.profile")).getAbsolutePath());
    }

    public IntervalHeartbeat IAgent_getCommonHeartbeat() {
        return fHeartbeat;
    }

    public IExecutionQueue IAgent_getSharedAsyncQueue() {
        return fQueue;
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
        };
    }

    public void IAgent_safeReportError(String message, Throwable t) {
        fFeedback.error(message, t);
    }

    public void addEventListener(IEventListener listener) {
        fListeners.add(listener);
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

    public Object getBlameStackFeatureAdministrator() {
        return fComponentTracer;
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

    /** What the agent recorded: metrics, trace parameters, error snapshots and transaction traces (if any), then log lines. */
    public String report() {
        StringBuilder out = new StringBuilder("Metrics:\n");
        for (Map.Entry<String, Long> metric : fMetrics.getValues().entrySet()) {
            out.append("  ").append(metric.getKey()).append(" = ").append(metric.getValue())
               .append(" (").append(fMetrics.getKind(metric.getKey())).append(")\n");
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
        return out.toString();
    }
}
