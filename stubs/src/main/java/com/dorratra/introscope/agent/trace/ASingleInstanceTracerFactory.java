/*
 * Plain stand-in of the APM agent's API (not the agent's code): the base of a tracer that the agent
 * creates once per probe and that is its own tracer. It holds the directive's parameters, its metric
 * name template and its name formatter (see ATracerFactory).
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ASingleInstanceTracerFactory extends ATracerFactory implements ITracer {

    private final Map<Object, String> fCachedNames = new ConcurrentHashMap<Object, String>();

    public ASingleInstanceTracerFactory() {
    }

    public ASingleInstanceTracerFactory(IAgent agent, AttributeListing parameters,
            ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
        return this;
    }

    /** A tracer that has shut itself off is no longer run by the agent. */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    public DataAccumulatorFactory getDataAccumulatorFactory() {
        return getAgent().IAgent_getDataAccumulatorFactory();
    }

    /** The level the tracer asks for, as the agent grants it. */
    protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel level) {
        return level;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return calculateReentrancyLevel(ReentrancyLevel.kInstance);
    }

    /**
     * The resource of the directive's metric name template, filled by its name formatter when it has
     * one: the name without the template's metric (as in Resource|Path:Metric Name).
     */
    protected String formatParameterizedResource(InvocationData data) {
        String name = formatParameterizedName(data);
        String template = getNameParameter();
        String metric = template == null || template.indexOf(':') < 0 ? "" : template.substring(template.lastIndexOf(':'));
        return name != null && name.endsWith(metric) ? name.substring(0, name.length() - metric.length()) : name;
    }

    /**
     * The name of a blame point. A cacheable formatter's name is formatted once per key its getKey
     * gives for the call, and taken from the cache for every later call with an equal key.
     */
    protected String formatBlamePointName(InvocationData data) {
        INameFormatter formatter = getCustomNameFormatter();
        if (!(formatter instanceof ICacheableBlameKeyNameFormatter)) {
            return formatParameterizedResource(data);
        }
        Object key = ((ICacheableBlameKeyNameFormatter) formatter).getKey(getModuleFeedback(), getNameParameter(), data);
        if (key == null) {
            return formatParameterizedName(data);
        }
        String name = fCachedNames.get(key);
        if (name == null) {
            name = formatParameterizedName(data);
            fCachedNames.put(key, name);
        }
        return name;
    }
}
