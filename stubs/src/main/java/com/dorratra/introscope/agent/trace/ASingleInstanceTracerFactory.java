/*
 * Plain stand-in of the APM agent's API (not the agent's code): the base of a tracer that the agent
 * creates once per probe. It holds the directive's parameters, its metric name template and its name
 * formatter (created with its (IAgent) constructor).
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ASingleInstanceTracerFactory implements ITracer {

    /** Keys under which the agent hands a directive's template and formatter class to its tracer. */
    public static final String kMetricNameKey = "metric-name";
    public static final String kNameFormatterKey = "name-formatter";

    private final IAgent fAgent;
    private final AttributeListing fParameters;
    private final ProbeIdentification fProbe;
    private final INameFormatter fFormatter;
    private final Map<Object, String> fCachedNames = new ConcurrentHashMap<Object, String>();

    public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe, Object sampleTracedObject) {
        fAgent = agent;
        fParameters = parameters;
        fProbe = probe;
        fFormatter = createFormatter(agent, parameters.getAttribute(kNameFormatterKey));
    }

    private static INameFormatter createFormatter(IAgent agent, String className) {
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            return (INameFormatter) Class.forName(className).getConstructor(IAgent.class).newInstance(agent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create name formatter " + className, e);
        }
    }

    public IAgent getAgent() {
        return fAgent;
    }

    public String getParameter(String key) {
        return fParameters.getAttribute(key);
    }

    public ProbeIdentification getProbeIdentification() {
        return fProbe;
    }

    public ComponentTracer getComponentTracer() {
        return fAgent.IAgent_getComponentTracer();
    }

    public DataAccumulatorFactory getDataAccumulatorFactory() {
        return fAgent.IAgent_getDataAccumulatorFactory();
    }

    public IModuleFeedbackChannel getModuleFeedback() {
        return fAgent.IAgent_getModuleFeedback();
    }

    /** The level the tracer asks for, as the agent grants it. */
    protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel level) {
        return level;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return calculateReentrancyLevel(ReentrancyLevel.kInstance);
    }

    /** The stand-in agent shuts no tracer off. */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /** The directive's metric name template, filled by its name formatter when it has one. */
    protected String formatParameterizedResource(InvocationData data) {
        String template = getParameter(kMetricNameKey);
        return fFormatter == null ? template : fFormatter.INameFormatter_format(template, data);
    }

    protected String formatParameterizedName(InvocationData data) {
        return formatParameterizedResource(data);
    }

    /**
     * The name of a blame point. A cacheable formatter's name is formatted once per key its getKey
     * gives for the call, and taken from the cache for every later call with an equal key.
     */
    protected String formatBlamePointName(InvocationData data) {
        if (!(fFormatter instanceof ICacheableBlameKeyNameFormatter)) {
            return formatParameterizedResource(data);
        }
        String template = getParameter(kMetricNameKey);
        Object key = ((ICacheableBlameKeyNameFormatter) fFormatter).getKey(getModuleFeedback(), template, data);
        if (key == null) {
            return fFormatter.INameFormatter_format(template, data);
        }
        String name = fCachedNames.get(key);
        if (name == null) {
            name = fFormatter.INameFormatter_format(template, data);
            fCachedNames.put(key, name);
        }
        return name;
    }
}
