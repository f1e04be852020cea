/*
 * Runs on each heartbeat and, for each of five Hawk method objects that has been registered,
 * invokes its onInvoke through reflection and reports every returned parameter as a string metric.
 * registerMethodObject fills the five slots by matching the caller's class name, and
 * ITimestampedRunnable_execute then visits the filled slots in a fixed order. Each get...Metrics
 * method walks the result list by index, reads the name and value, and passes them to
 * reportMetric, which writes to a string accumulator named after the component and parameter.
 * ProcessStarters and ProcessDefs results are read as fixed-width blocks, so their metrics are
 * grouped under the name found at the start of each block.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

public class HawkMonitor implements ITimestampedRunnable {

    private final IAgent iAgent;

    //HAWK
    private static final String C_AMI_PARAMETER_LIST = "COM.TIBCO.hawk.ami.AmiParameterList";
    private static final String M_ON_INVOKE = "onInvoke";

    /**
     * Each slot holds at most one method object; null means nothing is registered, and the
     * matching metrics method is skipped.
     */
    private Object execInfoMethodObject = null;
    private Object processDefsMethodObject = null;
    private Object memoryUsageMethodObject = null;
    private Object processStartersMethodObject = null;
    private Object serviceInfosMethodObject = null;

    /**
     * Created lazily by getInstance; the public constructor still allows separate instances that
     * share no slots with this one.
     */
    private static HawkMonitor instance = null;
    private DataAccumulatorFactory dataAccumulatorFactory;
    //LOG KEYS
    private static final String ERROR_IN_HAWKMONITOR = "ERROR_IN_HAWKMONITOR";

    //HAWK
    private static final String SIZE = "Size: ";
    /**
     * Names of the reflective accessors called on the result list and on each of its parameters.
     */
    private static final String GET_PARAMETER = "getParameter";
    private static final String GET_NAME = "getName";
    private static final String GET_VALUE = "getValue";

    public HawkMonitor(IAgent iAgent) {
        this.iAgent = iAgent;
        this.dataAccumulatorFactory = iAgent.IAgent_getDataAccumulatorFactory();
    }

    /**
     * Synchronized so that only one instance is created; later calls return it and ignore their
     * agent argument.
     */
    public static synchronized HawkMonitor getInstance(IAgent iAgent) {
        if (instance == null) {
            instance = new HawkMonitor(iAgent);
        }
        return instance;
    }

    public void init() {
        try {
            TibcoBWUtils.getLogger().debug("init method");
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR, bomb);
        }
    }

    @Override
    public void ITimestampedRunnable_execute(long timestamp) {
        // A single try surrounds all five calls, but each metrics method catches its own
        // exceptions, so a failure in one still lets the following ones run.
        try {
            if (execInfoMethodObject != null) {
                TibcoBWUtils.getLogger().info("getExecInfoMetrics");
                getExecInfoMetrics(execInfoMethodObject);
            }
            if (processDefsMethodObject != null) {
                TibcoBWUtils.getLogger().info("getProcessDefsMetrics");
                getProcessDefsMetrics(processDefsMethodObject);
            }
            if (memoryUsageMethodObject != null) {
                TibcoBWUtils.getLogger().info("getMemoryUsageMetrics");
                getMemoryUsageMetrics(memoryUsageMethodObject);
            }
            if (processStartersMethodObject != null) {
                TibcoBWUtils.getLogger().info("getProcessStartersMetrics");
                getProcessStartersMetrics(processStartersMethodObject);
            }
            if (serviceInfosMethodObject != null) {
                TibcoBWUtils.getLogger().info("getServiceInfosMetrics");
                getServiceInfosMetrics(serviceInfosMethodObject);
            }
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR, bomb);
        }
    }

    private void getServiceInfosMetrics(Object methodObj) {
        try {
            // The class is loaded without running its static initializers, only to name the
            // onInvoke parameter type; null is then passed as that argument.
            Class amiParameterList = Class.forName(C_AMI_PARAMETER_LIST, false, ClassLoader
                    .getSystemClassLoader());
            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE,
                    new Class[]{amiParameterList}, new Object[]{null});
            String comp = "ServiceInfos";
            if (result != null) {
                Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
                TibcoBWUtils.getLogger().debug(SIZE+size);
                // Loops over every index that size reports; if size returns null, the unboxing
                // throws and the catch ends this component's pass.
                for(int i = 0; i < size.intValue(); i++ ) {

                    Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER, new Class[]{int.class}, new Object[]{Integer.valueOf(i)});
                    if(param != null) {
                        String name = (String)TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
                        Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
                        if (value != null) {
                            TibcoBWUtils.getLogger().debug(name+": "+value.toString());
                            reportMetric(comp, name, value.toString());
                        } else {
                            TibcoBWUtils.getLogger().debug(name+": NULL");
                            // A null value is still forwarded to reportMetric rather than skipped.
                            reportMetric(comp, name, null);
                        }
                    }
                }
            }
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR, bomb);
        }
    }

    private void getProcessStartersMetrics(Object methodObj) {
        // Declared outside the loop so that the current starter's name carries over from a block's
        // first index to the indices that follow it.
        String processName = null;
        try {
            Class amiParameterList = Class.forName(C_AMI_PARAMETER_LIST, false, ClassLoader
                    .getSystemClassLoader());
            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE,
                    new Class[]{amiParameterList}, new Object[]{null});
            String comp = "ProcessStarters";
            if (result != null) {
                Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
                TibcoBWUtils.getLogger().debug(SIZE+size);
                for (int i = 0; i < size.intValue(); i++) {

                    Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER, new Class[]{int.class}, new Object[]{Integer.valueOf(i)});
                    // When the parameter at a block-start index is null, this whole branch is
                    // skipped, so the previous block's name keeps labelling the new block's
                    // entries.
                    if (param != null) {
                        String name = (String)TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
                        Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);

                        // The first parameter of each starter block holds its name
                        if (i % 11 == 0) {
                            // Starter blocks are 11 parameters wide, so every index that is a
                            // multiple of 11 starts a new block. For example, parameter 13 is
                            // reported under "ProcessStarters|<value at 11>".
                            processName = (value != null) ? value.toString() : null;
                        }

                        TibcoBWUtils.getLogger().debug(name+": "+value);
                        // The block-start entry itself is reported under the name it has just set;
                        // a null name becomes the literal text null in the component path through
                        // string concatenation.
                        reportMetric(comp+"|"+processName, name, (value != null) ? value.toString() : null);
                    }
                }
            }
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR, bomb);
        }
    }

    /**
     * Reports each parameter flat under MemoryUsage, with no block grouping.
     */
    private void getMemoryUsageMetrics(Object methodObj) {
        try {
            Class amiParameterList = Class.forName(C_AMI_PARAMETER_LIST, false, ClassLoader
                    .getSystemClassLoader());
            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE,
                    new Class[]{amiParameterList}, new Object[]{null});
            String comp = "MemoryUsage";
            if (result != null) {
                Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
                TibcoBWUtils.getLogger().debug(SIZE+size);
                for (int i = 0; i < size.intValue(); i++ ) {

                    Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER, new Class[]{int.class}, new Object[]{Integer.valueOf(i)});
                    if (param != null) {
                        String name = (String)TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
                        Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
                        TibcoBWUtils.getLogger().debug(name+": "+value);
                        reportMetric(comp, name, (value != null) ? value.toString() : null);
                    }
                }
            }
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR, bomb);
        }
    }

    /**
     * Same flow as getMemoryUsageMetrics under the ExecInfo component; unlike ExecInfoMonitor, it
     * adds no adapter name and reports every value as a string.
     */
    private void getExecInfoMetrics(Object methodObj) {
        try {
            Class amiParameterList = Class.forName(C_AMI_PARAMETER_LIST, false, ClassLoader
                    .getSystemClassLoader());
            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE,
                    new Class[]{amiParameterList}, new Object[]{null});
            String comp = "ExecInfo";
            if (result != null) {
                Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
                TibcoBWUtils.getLogger().debug(SIZE+size);
                for (int i = 0; i < size.intValue(); i++) {

                    Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER, new Class[]{int.class}, new Object[]{Integer.valueOf(i)});
                    if (param != null) {
                        String name = (String)TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
                        Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);
                        TibcoBWUtils.getLogger().debug(name+": "+value);
                        reportMetric(comp, name, (value != null) ? value.toString() : null);
                    }
                }
            }
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR, bomb);
        }
    }

    private void getProcessDefsMetrics(Object methodObj) {
        // Holds the current process name across iterations, as in getProcessStartersMetrics but
        // with blocks 21 wide.
        String processName = null;
        try {
            Class amiParameterList = Class.forName(C_AMI_PARAMETER_LIST, false, ClassLoader
                    .getSystemClassLoader());
            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, M_ON_INVOKE,
                    new Class[]{amiParameterList}, new Object[]{null});
            String comp = "ProcessDefs";
            if (result != null) {
                Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
                TibcoBWUtils.getLogger().debug(SIZE+size);
                for (int i = 0; i < size.intValue(); i++) {

                    Object param = TibcoBWUtils.invokeMethodOnObject(result, GET_PARAMETER, new Class[]{int.class}, new Object[]{Integer.valueOf(i)});
                    if (param != null) {
                        String name = (String)TibcoBWUtils.invokeMethodOnObject(param, GET_NAME);
                        Object value = TibcoBWUtils.invokeMethodOnObject(param, GET_VALUE);

                        // The first parameter of each process block holds its name
                        if (i % 21 == 0) {
                            // Process blocks are 21 parameters wide, so every index that is a
                            // multiple of 21 starts a new block. For example, parameter 30 is
                            // reported under "ProcessDefs|<value at 21>".
                            processName = (value != null) ? value.toString() : null;
                        }

                        TibcoBWUtils.getLogger().debug(name+": "+value);
                        // With a size of 42, indices 0 to 20 go under ProcessDefs|<value at 0> and
                        // 21 to 41 under ProcessDefs|<value at 21>. A size that is not a multiple
                        // of 21 leaves a shorter last block, which is still labelled by its first
                        // entry.
                        reportMetric(comp+"|"+processName, name, (value != null) ? value.toString() : null);
                    }
                }
            }
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR, bomb);
        }
    }

    /**
     * Every component shares the prefix Tibco|Hawk Metrics|, and the parameter name follows a
     * colon; for example, component MemoryUsage and name X give Tibco|Hawk Metrics|MemoryUsage:X.
     * A failure here goes to handleError and does not affect other metrics.
     */
    private void reportMetric(String component, String name, String value) {
        try {
            this.dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|"+component+":"+name)
                    .IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(iAgent, ERROR_IN_HAWKMONITOR, bomb);
        }
    }

    /**
     * Tests the substrings in this order, and the first match wins. A class name that matches none
     * is ignored, and registering again for the same slot replaces the earlier object. A null
     * className throws to the caller, since nothing here catches it.
     */
    public void registerMethodObject(String className, Object methodObj) {
        if (className.contains("GetExecInfoMethod")) {
            execInfoMethodObject = methodObj;
        } else if (className.contains("GetProcessDefsMethod")) {
            processDefsMethodObject = methodObj;
        } else if (className.contains("GetMemoryUsageMethod")) {
            memoryUsageMethodObject = methodObj;
        } else if (className.contains("GetProcessStartersMethod")) {
            processStartersMethodObject = methodObj;
        } else if (className.contains("GetServiceInfosHAWKMethod")) {
            serviceInfosMethodObject = methodObj;
        }
    }
}
