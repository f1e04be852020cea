/*
 * Plain stand-in of the APM agent's API (not its code): the base of a tracer factory. It holds the
 * directive's parameters, its metric name template and its name formatter (created with its (IAgent)
 * constructor), and tells its listeners each metric name it formats.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ATracerFactory implements ITracerFactory {

    /** Keys under which the agent hands a directive's template and formatter class to its tracer. */
    public static final String kMetricNameKey = "metric-name";
    public static final String kNameFormatterKey = "name-formatter";

    private IAgent fAgent;
    private AttributeListing fParameters;
    private ProbeIdentification fProbe;
    private INameFormatter fFormatter;
    private final List<IMetricNameFormatListener> fListeners = new CopyOnWriteArrayList<IMetricNameFormatListener>();

    public ATracerFactory() {
    }

    public ATracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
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

    /** The directive's metric name template. */
    public String getNameParameter() {
        return getParameter(kMetricNameKey);
    }

    public INameFormatter getCustomNameFormatter() {
        return fFormatter;
    }

    public ComponentTracer getComponentTracer() {
        return fAgent.IAgent_getComponentTracer();
    }

    public IModuleFeedbackChannel getModuleFeedback() {
        return fAgent.IAgent_getModuleFeedback();
    }

    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public void ITracerFactory_addMetricNameFormatListener(IMetricNameFormatListener listener) {
        fListeners.add(listener);
    }

    /**
     * The agent's own placeholders are filled first: {classname} (the called object's class, else the
     * monitored class) and {method}; then the formatter fills the rest.
     */
    private String format(InvocationData data) {
        String template = getNameParameter();
        if (template != null && data != null) {
            Object object = data.getInvocationObject();
            ProbeIdentification probe = data.getProbeInformation().getProbeIdentification();
            template = template.replace("{classname}", object == null ? probe.getProbeClassName() : object.getClass().getName())
                    .replace("{method}", probe.getProbeMethodName());
        }
        return fFormatter == null ? template : fFormatter.INameFormatter_format(template, data);
    }

    /** The template filled by the formatter; the listeners hear the result. */
    public String formatParameterizedName(InvocationData data) {
        String name = format(data);
        for (IMetricNameFormatListener listener : fListeners) {
            listener.notifyFormatting(getNameParameter(), name);
        }
        return name;
    }

    /** Tells the listener the template and the name it gives for the call. */
    public void exportParameterNameAndRuntimeFormat(IMetricNameFormatListener listener, int tracerIndex,
            InvocationData data) {
        listener.notifyFormatting(getNameParameter(), format(data));
    }
}
