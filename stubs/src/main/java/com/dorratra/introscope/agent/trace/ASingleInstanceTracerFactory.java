/*
 * Plain stand-in of the APM agent's API (not the agent's code): the base of a tracer that the agent
 * creates once per probe and that is its own tracer. It holds the directive's parameters, its metric
 * name template and its name formatter (see ATracerFactory). A formatted name is "resource:metric";
 * the resource is the part before the last ':' (all of it when there is none).
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.spec.metric.ESEAttribute;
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

    public DataAccumulatorFactory getDataAccumulatorFactory() {
        return getAgent().IAgent_getDataAccumulatorFactory();
    }

    /** The directive's metric name template, unformatted. */
    public String getFormattedName() {
        return getNameParameter();
    }

    /** The resource part of the formatted name. */
    protected String formatParameterizedResource(InvocationData data) {
        String name = formatParameterizedName(data);
        int colon = name == null ? -1 : name.lastIndexOf(':');
        return colon < 0 ? name : name.substring(0, colon);
    }

    /**
     * The resource part of a blame point's formatted name. When the profile says names.cache=true, a
     * cacheable formatter's name is formatted once per key its getKey gives for the call, and taken
     * from the cache for every later call with an equal key.
     */
    protected String formatBlamePointName(InvocationData data) {
        INameFormatter formatter = getCustomNameFormatter();
        Object key = formatter instanceof ICacheableBlameKeyNameFormatter
                && getAgent().IAgent_getIndexedProperties().getBooleanProperty("names.cache", false)
                ? ((ICacheableBlameKeyNameFormatter) formatter).getKey(getModuleFeedback(), getNameParameter(), data) : null;
        if (key == null) {
            return formatParameterizedResource(data);
        }
        String name = fCachedNames.get(key);
        if (name == null) {
            name = formatParameterizedResource(data);
            fCachedNames.put(key, name);
        }
        return name;
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return ReentrancyLevel.kInstance;
    }

    /** The tracer's reentrancy: the stand-in agent keeps the tracer's own choice. */
    protected ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel defaultLevel) {
        return defaultLevel;
    }

    /** Metrics the tracer reports every interval, whether called or not. */
    public ESEAttribute[] ITracerFactory_getFixedMetrics() {
        return null;
    }
}
