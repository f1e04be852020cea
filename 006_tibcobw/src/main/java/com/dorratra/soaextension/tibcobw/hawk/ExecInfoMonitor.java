/*
 * Polls a list of registered Hawk method objects on each heartbeat and turns each object's result
 * parameters into agent metrics under a path that includes an adapter name. Callers add and remove
 * objects with registerMethodObject and deRegisterMethodObject. Those methods share the list with
 * the heartbeat pass under the list's own lock. ITimestampedRunnable_execute copies the list, and
 * for each object getExecInfoMetrics reads the adapter name and the onInvoke result through
 * reflection, then hands every name and value to reportMetric. One instance is shared through
 * getInstance, and each stage catches its own exceptions, so one failing object does not stop the
 * others.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class ExecInfoMonitor implements ITimestampedRunnable {

    private final IAgent iAgent;

    /**
     * Created lazily by getInstance; once it exists, the agent passed on later calls is ignored.
     */
    private static ExecInfoMonitor instance = null;
    private DataAccumulatorFactory dataAccumulatorFactory;
    /**
     * Guarded by its own monitor; holds the objects polled on each pass, with no duplicates.
     */
    private ArrayList<Object> methodObjectList = new ArrayList<Object>();

    private static final String COMP = "ExecInfo";
    private static final String K_STATUS = "Status";

    // LOG KEYS
    private static final String ERROR_IN_HAWKMONITOR_EXECINFOS = "ERROR_IN_HAWKMONITOR_EXECINFOS";

    private ExecInfoMonitor(IAgent agent) {
        this.iAgent = agent;
        this.dataAccumulatorFactory = iAgent.IAgent_getDataAccumulatorFactory();
    }

    /**
     * Synchronized so that two threads cannot each create an instance; only the agent from the
     * first call is kept.
     */
    public static synchronized ExecInfoMonitor getInstance(IAgent iAgent) {
        if (instance == null) {
            instance = new ExecInfoMonitor(iAgent);
        }
        return instance;
    }

    public void init() {
        try {
            if (TibcoBWUtils.getLogger().isDebugEnabled()) {
                TibcoBWUtils.getLogger().debug("init method");
            }
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, bomb);
        }
    }

    @Override
    public void ITimestampedRunnable_execute(long timestamp) {
        try {
            Iterator<Object> itr;
            // The copy is made under the lock and iterated outside it. Registrations during a pass
            // therefore neither disturb the iteration nor wait for the reflective calls, and an
            // object added mid-pass is first polled on the next pass.
            synchronized (methodObjectList) {
                itr = new ArrayList<Object>(methodObjectList).iterator();
            }
            while (itr.hasNext()) {
                Object obj = itr.next();
                getExecInfoMetrics(obj);
            }
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, bomb);
        }
    }

    private void getExecInfoMetrics(Object methodObj) {
        try {
            TibcoBWUtils.getLogger().debug("ExecInfoMonitor.getExecInfoMetrics()");

            // Resolve the adapter name through the micro agent's job pool.
            Object hawkMicroAgent = TibcoBWUtils.getField(methodObj, KConstants.KF_HAWKMICROAGENTMETHODFIELD);
            // Two reflective field reads lead from the method object to the job pool, whose
            // getName result labels every metric of this object; a failure in any of these reads
            // skips the whole object.
            Object jobPool   = TibcoBWUtils.getField(hawkMicroAgent, KConstants.KF_HAWKMICROAGENTFIELD);
            String adapterString = (String)TibcoBWUtils.invokeMethodOnObject(jobPool, KConstants.KM_JOBPOOL_GETNAME);
            TibcoBWUtils.getLogger().debug("ExecInfoMonitor Adapter String: "+adapterString);

            // Loaded without initialization, only to build the onInvoke parameter signature; if
            // the system class loader cannot find it, the exception is handled below and this
            // object yields no metrics.
            Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false, ClassLoader
                .getSystemClassLoader());
            Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
                new Class[]{amiParameterList}, new Object[]{null});
            if(result != null) {
            //loop over this result and extract needed metrics
                Integer size = (Integer)TibcoBWUtils.invokeMethodOnObject(result, "size");
                TibcoBWUtils.getLogger().debug("ExecInfo Size: "+size);
                // Walks every index that size reports; a null parameter is skipped without a
                // metric, and a null size ends this object's pass through the catch below.
                for(int i = 0; i < size.intValue(); i++ ) {

                    Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter", new Class[]{int.class}, new Object[]{Integer.valueOf(i)});
                    if(param != null) {

                        String name = (String)TibcoBWUtils.invokeMethodOnObject(param, "getName");
                        Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
                        if (value != null) {
                            TibcoBWUtils.getLogger().debug(name+": "+value.toString());
                            reportMetric("ExecInfo|"+adapterString, name, value.toString());
                        } else {
                            TibcoBWUtils.getLogger().debug(name+": NULL");
                            // A null value is reported as an empty string, which reportMetric
                            // turns into 0 unless the name is Status.
                            reportMetric("ExecInfo|"+adapterString, name, "");
                        }
                    }
                }
           }

        } catch (Exception bomb) {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, bomb);
        }
    }

    /**
     * A parameter named Status goes to a string accumulator, and any other name becomes a long
     * counter, so its value must parse as a long. For example, adapter A, name X and value "5" set
     * Tibco|Hawk Metrics|ExecInfo|A:X to 5, while a non-numeric value throws and is passed to
     * handleError.
     */
    private void reportMetric(String component, String name, String value) {
        try {
            if ( name.equals(K_STATUS) ) {
                this.dataAccumulatorFactory.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|"+component+":"+name)
                        .IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
            } else {
                if("".equals(value)) value = "0";
                this.dataAccumulatorFactory.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|"+component+":"+name)
                        .ILongCounterDataAccumulator_setValue(new Long(value));
            }
        } catch (Exception bomb) {
            TibcoBWUtils.handleError(this.iAgent, ERROR_IN_HAWKMONITOR_EXECINFOS, bomb);
        }
    }

    /**
     * An object already in the list is not added again, so each is polled once per pass.
     */
    public void registerMethodObject(Object methodObj) {
        synchronized (methodObjectList) {
            if (!methodObjectList.contains(methodObj))
                methodObjectList.add(methodObj);
        }
    }

    /**
     * Removes the object if present; because registration keeps no duplicates, one call removes it
     * completely.
     */
    public void deRegisterMethodObject(Object methodObj) {
        synchronized (methodObjectList) {
            methodObjectList.remove(methodObj);
        }
    }
}
