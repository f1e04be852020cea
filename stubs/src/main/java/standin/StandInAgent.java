/*
 * Plain stand-in of the APM agent (not the agent's code). It reads a part's directives files and its
 * agent services, starts the services, and runs monitored calls through the tracers that the
 * directives name, recording metrics, log lines, what it sends to the enterprise manager and the
 * transaction-trace parameters of each transaction.
 *
 * Services: a plain IAgentService starts with the agent. An IDynamicService starts once the directives
 * are in force in the monitored server, that is after the first monitored call has run through its
 * tracers (so a service can see what those tracers found, such as the server being a TIBCO engine).
 * Heartbeat behaviours run on a timer (every heartbeat.period ms of the profile, 1000 by default; 0
 * runs them only on tick()).
 *
 * Directives: one tracer per line, fields separated by ';' and trimmed, '#' starts a comment line:
 *   tracer class ; monitored class ; method ; metric name template ; name formatter class ; key=value ; ...
 * The formatter and the parameters may be left empty.
 */
package standin;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.resource.FileBasedResource;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Timer;
import java.util.TimerTask;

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
    private final List<String> fSent = new ArrayList<String>();
    private final List<Map<String, String>> fTransactions = new ArrayList<Map<String, String>>();
    private final List<IDynamicService> fDynamicServices = new ArrayList<IDynamicService>();
    private final IntervalHeartbeat fHeartbeat = new IntervalHeartbeat();
    private final EnvironmentAdministrator fEnvironment = new EnvironmentAdministrator();
    private final ComponentTracer fComponentTracer = new ComponentTracer();
    private final BlameStackFeatureAdministrator fFeatures = new BlameStackFeatureAdministrator();
    private final Map<String, SeverityLevel> fLevels = new HashMap<String, SeverityLevel>();
    private Timer fTimer;

    private final IModuleFeedbackChannel fFeedback = new IModuleFeedbackChannel() {
        public void log(SeverityLevel level, Module module, String message, Throwable t) {
            synchronized (fLog) {
                fLog.add("[" + level + "] [" + (module == null ? fModule : module) + "] " + message
                        + (t == null ? "" : " (" + t + ")"));
            }
        }

        /** Set per module; a module not set logs DEBUG when the profile says log.debug=true, else INFO. */
        public synchronized void setLevel(SeverityLevel level, Module module) {
            fLevels.put(String.valueOf(module), level);
        }

        public synchronized SeverityLevel getLevel(Module module) {
            SeverityLevel level = fLevels.get(String.valueOf(module));
            if (level != null) {
                return level;
            }
            return Boolean.parseBoolean(fProfile.getProperty("log.debug")) ? SeverityLevel.DEBUG : SeverityLevel.INFO;
        }

        public String getApplicationName() {
            return getAgentName();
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

    private StandInAgent(Properties profile) {
        fProfile = profile;
        fConfiguration = new ConfigurationManager(profile);
    }

    /** Starts the agent on the profile, the directives files found on the class path, and the services. */
    public static StandInAgent start(Properties profile, String... directivesResources) throws Exception {
        StandInAgent agent = new StandInAgent(profile);
        AgentShim.setAgent(agent);
        for (String resource : directivesResources) {
            agent.readDirectives(resource);
        }
        for (IAgentService service : ServiceLoader.load(IAgentService.class)) {
            if (service instanceof IDynamicService) {
                agent.fDynamicServices.add((IDynamicService) service);
            } else {
                agent.startService(service);
            }
        }
        long period = Long.parseLong(profile.getProperty("heartbeat.period", "1000"));
        if (period > 0) {
            agent.fTimer = new Timer("Stand-in agent heartbeat", true);
            agent.fTimer.schedule(new TimerTask() {
                public void run() {
                    agent.tick(System.currentTimeMillis());
                }
            }, period, period);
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

    /** Starts the dynamic services still waiting, once. */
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

    /** Runs the heartbeat behaviours due at the given time. */
    public void tick(long now) {
        fHeartbeat.tick(now);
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

    /** Runs a monitored call to className.methodName (JVM descriptor) through the tracers of its directives. */
    public Object invoke(String className, String methodName, String descriptor, Object object,
            Object[] parameters, Body body) throws Throwable {
        ProbeIdentification probe = new ProbeIdentification(className, methodName, descriptor);
        InvocationData data = new InvocationData(this, probe, object, parameters);
        ThreadState.get().pushCall(data);
        List<ITracer> tracers = new ArrayList<ITracer>();
        for (int i = 0; i < fDirectives.size(); i++) {
            String[] d = fDirectives.get(i);
            if (d[1].equals(className) && d[2].equals(methodName)) {
                tracers.add(tracer(i, probe, object));
            }
        }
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
        ThreadState.get().popCall();
        IInvocationDataParameterCallback callback = data.getParameterCallback();
        if (callback != null) {
            Map<String, String> added = new HashMap<String, String>();
            callback.IInvocationDataParameterCallback_addParameters(data, added);
            for (Map.Entry<String, String> parameter : added.entrySet()) {
                ThreadState.get().addTraceParameter(parameter.getKey(), String.valueOf(parameter.getValue()));
            }
        }
        endTransactionIfDone();
        if (!tracers.isEmpty()) {
            startDynamicServices();
        }
        if (thrown != null) {
            throw thrown;
        }
        return data.getInvocationReturnValueAsObject();
    }

    /** When the thread left its last monitored call and front boundary, its transaction is recorded. */
    private void endTransactionIfDone() {
        ThreadState state = ThreadState.get();
        if (state.peekCall() == null && state.peek() == null) {
            Map<String, String> transaction = state.getTraceParameters();
            for (String decoration : state.getDecorations()) {
                transaction.put(decoration, "");
            }
            if (!transaction.isEmpty()) {
                synchronized (fTransactions) {
                    fTransactions.add(transaction);
                }
            }
            state.endTransaction();
        }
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
        ThreadState.get().push(frontBoundary);
        try {
            return body.run();
        } finally {
            ThreadState.get().remove(frontBoundary);
            endTransactionIfDone();
        }
    }

    private synchronized ITracer tracer(int index, ProbeIdentification probe, Object object) throws Exception {
        String[] d = fDirectives.get(index);
        String key = index + "|" + probe.getProbeMethodDescriptor();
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

    public IndexedProperties IAgent_getIndexedProperties() {
        return new IndexedProperties(fProfile);
    }

    /** The profile file: agent.profile of the profile, IntroscopeAgent.profile in the working directory by default. */
    public IResource IAgent_getConfigurationResource() {
        return new FileBasedResource(new File(fProfile.getProperty("agent.profile", "IntroscopeAgent.profile"))
                .getAbsolutePath());
    }

    public IntervalHeartbeat IAgent_getCommonHeartbeat() {
        return fHeartbeat;
    }

    public EnvironmentAdministrator IAgent_getEnvironmentAdministrator() {
        return fEnvironment;
    }

    public ComponentTracer IAgent_getComponentTracer() {
        return fComponentTracer;
    }

    public BlameStackFeatureAdministrator getBlameStackFeatureAdministrator() {
        return fFeatures;
    }

    /** The name the environment callback gave, else agent.name of the profile, else "Agent". */
    public String getAgentName() {
        String name = fEnvironment.getAgentName();
        return name != null ? name : fProfile.getProperty("agent.name", "Agent");
    }

    /** Records what the agent sends to the enterprise manager (snapshots). */
    public static void send(IAgent agent, String kind, String text) {
        if (agent instanceof StandInAgent) {
            List<String> sent = ((StandInAgent) agent).fSent;
            synchronized (sent) {
                sent.add(kind + ": " + text);
            }
        }
    }

    public List<String> getSent() {
        synchronized (fSent) {
            return new ArrayList<String>(fSent);
        }
    }

    /** The transaction-trace parameters (and error or fault marks) of each transaction that ended. */
    public List<Map<String, String>> getTransactions() {
        synchronized (fTransactions) {
            return new ArrayList<Map<String, String>>(fTransactions);
        }
    }

    public List<String> getLog() {
        synchronized (fLog) {
            return new ArrayList<String>(fLog);
        }
    }

    /** What the agent recorded: its name, metrics, log lines, what it sent, the transactions. */
    public String report() {
        StringBuilder out = new StringBuilder("Agent name: ").append(getAgentName()).append("\nMetrics:\n");
        for (Map.Entry<String, Long> metric : fMetrics.getValues().entrySet()) {
            out.append("  ").append(metric.getKey()).append(" = ").append(metric.getValue())
               .append(" (").append(fMetrics.getKind(metric.getKey())).append(")\n");
        }
        for (Map.Entry<String, String> metric : fMetrics.getStrings().entrySet()) {
            out.append("  ").append(metric.getKey()).append(" = ").append(metric.getValue()).append('\n');
        }
        out.append("Log:\n");
        for (String line : getLog()) {
            out.append("  ").append(line).append('\n');
        }
        out.append("Sent:\n");
        for (String line : getSent()) {
            out.append("  ").append(line).append('\n');
        }
        out.append("Transactions:\n");
        for (Map<String, String> transaction : getTransactions()) {
            out.append("  ").append(transaction).append('\n');
        }
        return out.toString();
    }
}
