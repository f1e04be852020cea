/*
 * Records a response count and an average response time for calls to the
 * "wm.tn.route:invokeWrapper" service. The start time is read out of the traced object itself
 * rather than from the agent's stored start. Only the finish hook does work. It reads the
 * "service" field by reflection and returns early unless the name matches. It then takes the start
 * from the timestamp of the "bizdoc" entry in the object's data, falling back to the "start" date
 * of its "sess" field. Both metrics are prefixed with the parameterized component name, and the
 * first repository registered for each metric name in the global gatherer is reused by later
 * calls.
 */
package com.dorratra.introscope.soa.wm.tn.agent.tracers.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.properties.AttributeListing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class TNAsyncServiceTracer extends ASingleInstanceTracerFactory {

	/**
	 * The declared return type of this method on the traced object is also used as the first
	 * parameter type when looking up the "get" method of the value helper.
	 */
	public static final String kMethodNameGetIData = "getIData";

	// constant for variable name to perform lookup and indicating obtained
	// object is a BizDocEnvelope type
	public static final String kVarBizDoc = "bizdoc";

	// constant for method to call to obtain Time stamp value
	public static final String kMethodNameGetTimestamp = "getTimestamp";

	/**
	 * Joins the component name and the metric label; for example "Comp" becomes "Comp:Responses
	 * Per Interval".
	 */
	public static final String kMetricSeperator = ":";

	/**
	 * Holds the response-count repository from the most recent finish, whether it was newly
	 * registered or already present.
	 */
	private final AtomicReference<IRepository> fRPIRep = new AtomicReference<IRepository>();

	/**
	 * Holds the average-response-time repository from the most recent finish, chosen the same way
	 * as the count repository.
	 */
	private final AtomicReference<IRepository> fARTRep = new AtomicReference<IRepository>();

	public TNAsyncServiceTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	// loads a class via the context class loader, the default class loader
	// or the invocation object's class loader, returning null if none works
	private Class getClassInstance(String className, InvocationData data) {
		Class clsIData = null;
		try {
			// Loads without initializing the class; if the context loader cannot find it, the
			// one-argument forName below uses this class's own loader and does initialize it.
			clsIData = Class.forName(className, false, Thread.currentThread()
					.getContextClassLoader());
		} catch (Exception e) {
			try {
				clsIData = Class.forName(className);
			} catch (Exception ex) {

			}
		}

		// This is the last attempt and uses the loader of the traced object's class; if it also
		// fails, null is returned.
		if (clsIData == null) {
			try {
				clsIData = Class.forName(className, false, data
						.getInvocationObject().getClass().getClassLoader());
			} catch (Exception ex) {

			}
		}

		return clsIData;
	}

	/**
	 * Searches only the object's own class and its direct superclass. A "service" field declared
	 * higher up throws NoSuchFieldException, which the caller's outer catch reports.
	 */
	private Field getServiceField(Object objInvocationObject)
			throws SecurityException, NoSuchFieldException {
		Field fldService = null;
		try {
			fldService = objInvocationObject.getClass().getDeclaredField(
					"service");
		} catch (NoSuchFieldException e) {
			fldService = objInvocationObject.getClass().getSuperclass()
					.getDeclaredField("service");
		}
		return fldService;
	}

	/**
	 * Any failure, including a missing field or a null session date, is caught as Throwable,
	 * printed and reported, so no error reaches the traced call.
	 */
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

		try {

			Object objInvocationObject = data.getInvocationObject();
			Field fldNSService = getServiceField(objInvocationObject);
			// The field may be private, so access checks are lifted before reading it.
			fldNSService.setAccessible(true);
			Object objNSName = fldNSService.get(objInvocationObject);
			WMUtils.getLogger().debug(
					"START:TNAsyncServiceTracer.ITracer_finishTrace:objNSName:"
							+ objNSName);
			// Compares the name's string form exactly; a null name or any other service ends the
			// trace with no metrics recorded.
			if (objNSName == null
					|| !objNSName.toString().equals(
							"wm.tn.route:invokeWrapper")) {
				WMUtils.getLogger()
						.debug("TNAsyncServiceTracer.Does not match NSName as wm.tn.route:invokeWrapper..Hence return");
				return;
			}
			Timestamp startTimestamp = null;
			// get getIData method from invocationobject
			Method mthGetIData = objInvocationObject.getClass().getMethod(
					kMethodNameGetIData);

			// get the return type of method kMethodNameGetIData i.e the IData
			// type
			Class clsIData = mthGetIData.getReturnType();

			// This inner try keeps a failed timestamp lookup from aborting the trace;
			// startTimestamp stays null and the session fallback below is used.
			try {

				Object objOutputData = mthGetIData.invoke(objInvocationObject);

				Class clsValuesEmulator;

				Method mtGetValuesEm = null;
				try {
					// load the ValuesEmulator class
					clsValuesEmulator = getClassInstance(
							"com.wm.data.ValuesEmulator", data);

					// look up its "get" method taking (IData, String key)
					mtGetValuesEm = clsValuesEmulator.getMethod(
							"get",
							new Class[] { clsIData, String.class });
				} catch (Exception ex) {

					// The failure is only reported here; mtGetValuesEm stays null, the invoke
					// below then throws, and the inner catch handles it.
					getAgent().IAgent_getModuleFeedback().error(ex);

				}
				WMUtils.getLogger().debug(
						"END:TNAsyncServiceTracer.ITracer_finishTrace for Finding CorID:");

				// invoke "get" method with params
				Object objBizdocEnvelope = mtGetValuesEm.invoke(null,
						new Object[] { objOutputData, kVarBizDoc });

				// fetch the Timestamp method
				Object objSQLTimestamp = objBizdocEnvelope.getClass()
						.getMethod(kMethodNameGetTimestamp)
						.invoke(objBizdocEnvelope);
				// If getTimestamp returns anything other than a java.sql.Timestamp, the cast
				// throws and the inner catch leaves the start unset.
				startTimestamp = (Timestamp) objSQLTimestamp;
			} catch (Exception e) {
				// report the failure to the agent
				getAgent().IAgent_getModuleFeedback().error(e);

			}

			// Zero marks a missing start, whether the timestamp was not found or its epoch value
			// really is zero.
			long startTime = (startTimestamp != null ? startTimestamp.getTime()
					: 0);
			if (startTime == 0) {

				// Fallback path: both "sess" and "start" must be declared on the exact runtime
				// classes, because getDeclaredField does not search superclasses.
				Field sessionFld = objInvocationObject.getClass()
						.getDeclaredField("sess");
				sessionFld.setAccessible(true);
				Object session = sessionFld.get(objInvocationObject);
				Field startFld = session.getClass().getDeclaredField("start");
				startFld.setAccessible(true);
				Date startTimeDate = (Date) (startFld.get(session));

				// Going through a Calendar gives the same epoch milliseconds as the Date itself.
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(startTimeDate);
				startTime = calendar.getTimeInMillis();
			}
			long endTime = MasterClock.currentTimeMillis();
			// For example, a start of 1,000 ms and an end of 1,250 ms give a response time of 250
			// ms.
			long responsetime = endTime - startTime;

			getAgent()
					.IAgent_getModuleFeedback()
					.debug("TNAsyncServiceTracer.ITracer_finishTrace()responsetime is "
							+ responsetime);

			String componentname = formatParameterizedName(data);

			String strRPIMetricname = componentname + kMetricSeperator
					+ "Responses Per Interval";

			AgentMetric rpiMetric = getDataAccumulatorFactory()
					.safeGetMetricOfType(
							strRPIMetricname,
							8194,
							"Invalid Names:Invalid name given for a long interval counter metric");

			// A fresh counting repository is registered only if none exists for this metric;
			// otherwise the returned previous one is used, so all counts land in one place.
			IRepository newRpi = BlamePointTracer.getCountQueuedRepository(true);
			IRepository prevRpi = WilyTransactionStructure
					.putIntoGlobalGathererIfAbsent(rpiMetric, newRpi);
			if (prevRpi != null) {
				fRPIRep.set(prevRpi);
			} else {
				fRPIRep.set(newRpi);
			}

			(prevRpi != null ? prevRpi : newRpi).update(BlamePointTracer.getIncreaser(), 0, startTime,
					endTime);

			// The average receives the computed response time as its value, whereas the count
			// above passes 0 and relies on the increaser instead.
			String strARTMetricname = componentname + kMetricSeperator
					+ "Average Response Time (ms)";

			AgentMetric artMetric = getDataAccumulatorFactory()
					.safeGetMetricOfType(
							strARTMetricname,
							1025,
							"Invalid Names:Invalid name given for an integer duration metric");

			// create a new average metric repository; if one is already
			// registered for the metric, use the existing one instead
			IRepository newArt = BlamePointTracer.getAverageMetricRepository();
			IRepository prevArt = WilyTransactionStructure
					.putIntoGlobalGathererIfAbsent(artMetric, newArt);
			if (prevArt != null) {
				fARTRep.set(prevArt);
			} else {
				fARTRep.set(newArt);
			}

			(prevArt != null ? prevArt : newArt).update(BlamePointTracer.getUpdater(), responsetime,
					startTime, endTime);

		} catch (Throwable e) {
			e.printStackTrace();
			getAgent().IAgent_getModuleFeedback().error(e.getMessage());
		}
	}

	/**
	 * Nothing is needed at entry, because the start time comes from the traced object.
	 */
	@Override
	public void ITracer_startTrace(int arg0, InvocationData arg1) {

	}

	@Override
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	@Override
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

}
