/*
 * Collects ExecInfo statistics from every registered Hawk method object on each heartbeat tick and
 * publishes them as agent metrics. Objects enter and leave a shared list through
 * registerMethodObject and deRegisterMethodObject. ITimestampedRunnable_execute walks a snapshot
 * of that list and calls getExecInfoMetrics for each object. That method reflectively resolves the
 * owning job pool's name, invokes the object's onInvoke, and passes every returned parameter to
 * reportMetric. reportMetric writes the Status parameter to a string metric and every other
 * parameter to a numeric counter.
 */
package com.dorratra.soaextension.tibcobw.hawk;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;
import java.util.Iterator;

public class ExecInfoMonitor implements ITimestampedRunnable {

	private final IAgent iAgent;
	/**
	 * Shared singleton written by both getInstance and the constructor, so a directly constructed
	 * monitor replaces any earlier one as the instance getInstance returns.
	 */
	private static ExecInfoMonitor instance = null;
	private DataAccumulatorFactory dataAccumulatorFactory;

	/**
	 * Iterated on every tick, so registration order is also reporting order; each object is held
	 * once.
	 */
	private ArrayList<Object> methodObjectList = new ArrayList<Object>();

	private static final String comp = "ExecInfo";
	/**
	 * Parameter name that reportMetric sends to a string accumulator; any other name is parsed as
	 * a long.
	 */
	private static final String kStatus = "Status";

	public ExecInfoMonitor(IAgent agent) {
		instance = this;
		this.iAgent = agent;
		this.dataAccumulatorFactory = agent.IAgent_getDataAccumulatorFactory();
	}

	/**
	 * Synchronized so concurrent first calls create only one monitor; once an instance exists the
	 * agent argument is ignored.
	 */
	public static synchronized ExecInfoMonitor getInstance(IAgent agent) {
		if (instance == null) {
			instance = new ExecInfoMonitor(agent);
		}
		return instance;
	}

	public void init() {
	}

	public void ITimestampedRunnable_execute(long timestamp) {
		try {
			Iterator<Object> itr;
			synchronized (methodObjectList) {
				// Copies the list while holding its lock and iterates the copy, so other threads
				// can register or deregister objects during a tick without a
				// ConcurrentModificationException.
				itr = new ArrayList<Object>(methodObjectList).iterator();
			}
			while (itr.hasNext()) {
				Object obj = itr.next();
				// getExecInfoMetrics catches its own Throwables, so one failing object does not
				// stop the rest of the list from being reported.
				getExecInfoMetrics(obj);
			}
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_EXECINFOS", bomb);
		}
	}

	private void getExecInfoMetrics(Object methodObj) {
		try {
			TibcoBWUtils.getLogger().debug("ExecInfoMonitor.getExecInfoMetrics()");
			// Follows two reflective fields, from the method object to its micro agent and then to
			// the job pool, whose name becomes a segment of the metric path.
			Object hawkMicroAgent = TibcoBWUtils.getField(methodObj, KConstants.KF_hawkMicroAgentMethodField);
			Object jobPool = TibcoBWUtils.getField(hawkMicroAgent, KConstants.KF_hawkMicroAgentField);
			String adapterString = (String) TibcoBWUtils.invokeMethodOnObject(jobPool, KConstants.kM_JobPool_getName);
			TibcoBWUtils.getLogger().debug("ExecInfoMonitor Adapter String: " + adapterString);
			
			// The class is loaded with initialize=false through the system class loader only to
			// pick the onInvoke overload; the call passes a single null argument.
			Class amiParameterList = Class.forName("COM.TIBCO.hawk.ami.AmiParameterList", false,
					ClassLoader.getSystemClassLoader());
			Object result = TibcoBWUtils.invokeMethodOnObject(methodObj, "onInvoke",
					new Class[] { amiParameterList }, new Object[1]);
			if (result != null) {
				Integer size = (Integer) TibcoBWUtils.invokeMethodOnObject(result, "size");
				TibcoBWUtils.getLogger().debug("ExecInfo Size: " + size);
				for (int i = 0; i < size.intValue(); i++) {
					Object param = TibcoBWUtils.invokeMethodOnObject(result, "getParameter",
							new Class[] { int.class }, new Object[] { new Integer(i) });
					if (param != null) {
						String name = (String) TibcoBWUtils.invokeMethodOnObject(param, "getName");
						Object value = TibcoBWUtils.invokeMethodOnObject(param, "getValue");
						if (value != null) {
							TibcoBWUtils.getLogger()
									.debug(name + ": " + value.toString());
							// Example: with job pool name P and parameter N, the metric becomes
							// Tibco|Hawk Metrics|ExecInfo|P:N.
							String newName = "ExecInfo|" + adapterString;
							reportMetric(newName, name, value.toString());
						} else {
							TibcoBWUtils.getLogger().debug(name + ": NULL");
							String newName = "ExecInfo|" + adapterString;
							// A null value is sent as an empty string, which reportMetric turns
							// into 0 for counters.
							reportMetric(newName, name, "");
						}
					}
				}
			}
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_EXECINFOS", bomb);
		}
	}

	private void reportMetric(String component, String name, String value) {
		try {
			if (name.equals(kStatus))
				dataAccumulatorFactory
						.safeGetStringEveryEventDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name)
						.IStringEveryEventDataAccumulator_addString(TibcoBWUtils.formatToBeResourceSafe(value));
			else {
				// Empty values become 0; any other non-numeric text makes new Long throw, and the
				// catch below hands that to handleError so the loop goes on with the next
				// parameter.
				if ("".equals(value))
					value = "0";
				dataAccumulatorFactory
						.safeGetLongFluctuatingCounterDataAccumulator("Tibco|Hawk Metrics|" + component + ":" + name)
						.ILongCounterDataAccumulator_setValue(new Long(value));
			}
		} catch (Throwable bomb) {
			TibcoBWUtils.handleError(iAgent, "ERROR_IN_HAWKMONITOR_EXECINFOS", bomb);
		}
	}

	public void registerMethodObject(Object methodObj) {
		synchronized (methodObjectList) {
			if (!methodObjectList.contains(methodObj))
				this.methodObjectList.add(methodObj);
		}
	}

	public void deRegisterMethodObject(Object methodObj) {
		synchronized (methodObjectList) {
			// Removes the first equal element; removing an object that was never registered leaves
			// the list unchanged.
			this.methodObjectList.remove(methodObj);
		}
	}

}
