/*
 * Plain stand-in of the APM agent's API (not the agent's code): the base of a tracer that the agent
 * creates once per probe. It holds the directive's parameters, its metric name template and its name
 * formatter (created with its (IAgent) constructor). A formatted name is "resource:metric"; the
 * resource is the part before the last ':' (all of it when there is none).
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.spec.metric.ESEAttribute;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public abstract class ASingleInstanceTracerFactory implements ITracer {

    /** Keys under which the agent hands a directive's template and formatter class to its tracer. */
    public static final String kMetricNameKey = "metric-name";
    public static final String kNameFormatterKey = "name-formatter";

    private final IAgent fAgent;
    private final AttributeListing fParameters;
    private final ProbeIdentification fProbe;
    private final INameFormatter fFormatter;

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

    /** The directive's metric name template, unformatted. */
    public String getFormattedName() {
        return getParameter(kMetricNameKey);
    }

    /** The directive's metric name template, filled by its name formatter when it has one. */
    protected String formatParameterizedName(InvocationData data) {
        String template = getParameter(kMetricNameKey);
        return fFormatter == null ? template : fFormatter.INameFormatter_format(template, data);
    }

    /** The resource part of the formatted name. */
    protected String formatParameterizedResource(InvocationData data) {
        String name = formatParameterizedName(data);
        int colon = name == null ? -1 : name.lastIndexOf(':');
        return colon < 0 ? name : name.substring(0, colon);
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kInstance;
    }

    protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel defaultLevel) {
        String level = getParameter("reentrancy");
        return "none".equals(level) ? ReentrancyLevel.kNone : "instance".equals(level) ? ReentrancyLevel.kInstance
                : defaultLevel;
    }

    /** A shut-off tracer is not run. */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    /** Metrics the tracer reports every interval, whether called or not. */
    public ESEAttribute[] ITracerFactory_getFixedMetrics() {
        return null;
    }
}
