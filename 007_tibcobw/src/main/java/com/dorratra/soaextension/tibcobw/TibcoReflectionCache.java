/*
 * Looks up fields and methods by name on objects whose classes this code knows only at runtime,
 * makes them accessible, and keeps each handle in its own static field so later calls can skip the
 * lookup; it also keeps a per-name counter map. Some accessors resolve the handle again whenever
 * the passed object's runtime class is not the cached member's declaring class, while others
 * resolve once on first use and reuse that handle for every later object. A few accessors return
 * the Field or Method for the caller to use, but most read or invoke it on the passed object and
 * return the result. getFieldReflection and getMethodReflection try comma-separated candidate
 * names in order. The process-name methods chain several lookups: a dynamic override is tried
 * first, and the static name field is read as the fallback.
 */
package com.dorratra.soaextension.tibcobw;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reflection cache utility
 * 
 * 
 */
public final class TibcoReflectionCache {

	/**
	 * Shared zero-length array passed as the parameter-type list when a no-argument method is
	 * looked up by name.
	 */
	public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

	/**
	 * Shared zero-length argument array passed to Method.invoke for the no-argument methods
	 * resolved in this class.
	 */
	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	// Most cached members are looked up again when the target object's class
	// differs from the declaring class of the cached member.

	private static IModuleFeedbackChannel sLogger = TibcoBWUtils.getLogger();

	/**
	 * Field handles filled by getF_Job_M and getF_JobData_processInstanceVars. Null means not yet
	 * resolved, or, for getF_Job_M, that no candidate name matched on the last attempt.
	 */
	private static Field F_Job_M = null;
	private static Field F_JobData_processInstanceVars = null;

	/**
	 * The first handle is filled by getF_CallCustomProcessActivity_processName and the second by
	 * getF_CallProcessActivity_processNameFieldValue; each is replaced when a target of another
	 * class arrives.
	 */
	private static Field F_CallCustomProcessActivity_processName = null;
	private static Field F_CallProcessActivity_processName = null;

	/**
	 * Method handles for the job, workflow and task accessors below. Each is resolved through
	 * getMethod, so an inherited public method with the configured name qualifies.
	 */
	private static Method M_Job_getWorkflow = null;

	private static Method M_Workflow_getName = null;
	private static Method M_Task_getWorkflow = null;

	private static Method M_Task_getName = null;

	/**
	 * Resolved from a literal method name rather than from a KConstants entry.
	 */
	private static Method M_getJMSMessageID = null;

	/**
	 * getEMS_Field matches these fragments with contains, not equality, while it climbs the
	 * hierarchy. The climb stops at the first class whose fully qualified name includes either
	 * fragment.
	 */
	private static String EMSProbedCLassName_1 = "TibjmsxSessionImp";
	private static String EMSProbedCLassName_2 = "TibjmsSession";

	/**
	 * Maps each component name to an AtomicInteger count. An entry is created by the first
	 * increment and removed once a decrement brings its count to zero or below.
	 */
	private static ConcurrentHashMap ciCount = new ConcurrentHashMap();

	/**
	 * Adds one to the count for componentName and returns the new value; an absent name starts at
	 * 1. For example, two calls with the same name return 1 and then 2. This method and
	 * decreamentCICount are both synchronized on the class, so the containsKey test and the
	 * following put or increment cannot interleave with a removal.
	 */
	public static synchronized int increamentCICount(Object componentName) {
		int count = 0;
		if (!ciCount.containsKey(componentName)) {
			ciCount.put(componentName, new AtomicInteger(1));
			count = 1;
		} else {
			Object object = ciCount.get(componentName);
			count = ((AtomicInteger) object).incrementAndGet();
		}
		return count;
	}

	/**
	 * Subtracts one and returns the new count. A name that is not present returns 0 and no entry
	 * is created for it. Continuing the example above, the count goes 2 → 1 → 0, the entry is
	 * removed at 0, a further decrement returns 0 again, and the next increment starts over at 1.
	 */
	public static synchronized int decreamentCICount(Object componentName) {
		int count = 0;
		if (ciCount.containsKey(componentName)) {
			Object object = ciCount.get(componentName);
			count = ((AtomicInteger) object).decrementAndGet();
			// Removing the entry at zero means the map only holds names with a live count, and the
			// next increment for this name takes the absent-name path and starts at 1.
			if (count <= 0) {
				ciCount.remove(componentName);
			}
		}
		return count;
	}

	// handle multiple names of field/method
	public static Field getFieldReflection(String mapValues, Class clazz,
			boolean isGetDeclaredField) {

		// mapValues holds candidate names separated by commas, tried in order. With "a, b", the
		// name "a" is tried first; if clazz has no such field, " b" is trimmed to "b" and tried
		// next. The first match is made accessible and returned at once.
		String[] splitValues = mapValues.split(",");

		Field field = null;

		if (splitValues == null || splitValues.length <= 0) {
			return field;
		} else {
			for (int i = 0; i < splitValues.length; i++) {
				splitValues[i] = splitValues[i].trim();
				try {
					// true selects getDeclaredField, which searches only clazz itself but finds
					// fields of any access. false selects getField, which finds only public fields
					// but includes inherited ones.
					if (isGetDeclaredField) {
						field = clazz.getDeclaredField(splitValues[i]);
						field.setAccessible(true);
					} else {
						field = clazz.getField(splitValues[i]);
						field.setAccessible(true);
					}
					if (field != null) {
						sLogger.debug("Field name found");
						return field;
					}
				} catch (NoSuchFieldException e) {
					// Only the final candidate's miss is reported at info level. Misses on earlier
					// candidates are expected while the list is still being worked through, so
					// they go to debug.
					if (i == (splitValues.length - 1)) {
						sLogger.info("Field Name not found " + e);
					} else {
						sLogger.debug("Fetching field name in progress");
					}
				}
			}
			// Reached only after every candidate threw, because a successful lookup returns inside
			// the loop. Field is therefore still null here.
			return field;
		}
	}

	/**
	 * Works like getFieldReflection, but paramTypesClassArray must match each candidate's
	 * parameter list. isGetDeclaredMethod selects getDeclaredMethod (methods of clazz itself, any
	 * access) or getMethod (public methods, inherited included). Returns null when no candidate
	 * matches, and even the last miss is logged only at debug.
	 */
	public static Method getMethodReflection(String mapValues,
			Class clazz, Class[] paramTypesClassArray, boolean isGetDeclaredMethod) {

		String[] splitValues = mapValues.split(",");

		Method method = null;

		if (splitValues == null || splitValues.length <= 0) {
			return method;
		} else {
			for (int i = 0; i < splitValues.length; i++) {
				splitValues[i] = splitValues[i].trim();
				try {
					if (isGetDeclaredMethod) {
						method = clazz.getDeclaredMethod(
								splitValues[i], paramTypesClassArray);
						method.setAccessible(true);
					} else {
						method = clazz.getMethod(splitValues[i],
								paramTypesClassArray);
						method.setAccessible(true);
					}
					if (method != null) {
						sLogger.debug("Method name found");
						return method;
					}
				} catch (NoSuchMethodException e) {
					if (i == (splitValues.length - 1)) {
						sLogger.debug("Method Name not found");
					} else {
						sLogger.debug("Fetching method name in progress");
					}
				}
			}
			return method;
		}
	}

	/**
	 * Returns the Field for job.m
	 */
	public static Field getF_Job_M(final Object obj) throws SecurityException,
			NoSuchFieldException {
		// Resolves the field among the fields declared directly on obj's class, using the
		// candidate names in KConstants.kF_Job_M. getFieldReflection catches NoSuchFieldException,
		// so a miss does not reach the caller as that exception. Instead null is stored and
		// returned, and the null test makes the next call try again.
		if (F_Job_M == null || !F_Job_M.getDeclaringClass().equals(obj.getClass())) {
			Class clazz = obj.getClass();
			F_Job_M = getFieldReflection(KConstants.kF_Job_M, clazz, true);
		}
		return F_Job_M;
	}
	
	/**
	 * Returns the Field for job data process instance vars.
	 */
	public static Field getF_JobData_processInstanceVars(final Object obj) throws SecurityException, NoSuchFieldException {
		// Unlike getF_Job_M, a single name is looked up directly. A missing field therefore throws
		// NoSuchFieldException to the caller, and the cache keeps its previous value.
		if (F_JobData_processInstanceVars == null || !F_JobData_processInstanceVars.getDeclaringClass().equals(obj.getClass())) {
			Field f = obj.getClass().getDeclaredField(KConstants.KF_JobData_processInstanceVars);
			f.setAccessible(true);
			// The handle is stored only after setAccessible succeeds, so a call that fails leaves
			// the cache unchanged.
			F_JobData_processInstanceVars = f;
			sLogger.debug("Accessed getF_JobData_processInstanceVars");
		}
		return F_JobData_processInstanceVars;
	}

	/********** EMS connection field ********/
	private static Field F_TibcoJMSSession_connection = null;

	/**
	 * Returns the connection field found by getEMS_Field. That field is declared on an ancestor
	 * whose name contains a probed fragment. For an instance of a subclass, the declaring-class
	 * test therefore fails and the synchronized hierarchy walk runs again.
	 */
	public static Field getF_EMS_Connection(final Object obj)
			throws SecurityException, NoSuchFieldException {
		if (F_TibcoJMSSession_connection == null || !F_TibcoJMSSession_connection.getDeclaringClass().equals(obj.getClass())) {
			F_TibcoJMSSession_connection = getEMS_Field(obj);
		}
		return F_TibcoJMSSession_connection;
	}

	// walks up the class hierarchy to the EMS session class that declares the connection field
	private static synchronized Field getEMS_Field(final Object obj) throws SecurityException,
	NoSuchFieldException {
		// For an object of class X that extends Y, where Y extends a class whose name contains the
		// second fragment, the loop steps from X to Y to that class and stops there.
		// getDeclaredField then searches only that class.
		Class clazz = obj.getClass();
		while (
				clazz != null
				&& (!clazz.getName().contains(EMSProbedCLassName_1))
				&& (!clazz.getName().contains(EMSProbedCLassName_2))
				) {
			clazz = clazz.getSuperclass();
		}

		// The climb went past the root without finding a matching name. The missing field is
		// reported under the constant's name, the same exception type a failed getDeclaredField
		// would raise.
		if (clazz == null) {
			throw new NoSuchFieldException(KConstants.kF_TibEMSSession_connection);
		}
		Field x = clazz.getDeclaredField(KConstants.kF_TibEMSSession_connection);
		x.setAccessible(true);

		return x;
	}

	/********** Job.getWorkflow method *********/
	public static Method getKM_Job_getWorkflow(final Object obj)
			throws SecurityException, NoSuchMethodException {
		// Returns the handle rather than invoking it, so the caller runs invoke on its own job
		// object. The lookup uses the name in KConstants.kM_Job_getWorkflow and accepts only a
		// public no-argument method.
		if (M_Job_getWorkflow == null || !M_Job_getWorkflow.getDeclaringClass().equals(obj.getClass())) {
			Method m = obj.getClass().getMethod(
					KConstants.kM_Job_getWorkflow, EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_Job_getWorkflow = m;
		}
		return M_Job_getWorkflow;
	}

	public static Method getM_getJMSMessageID(final Object obj)
			throws SecurityException, NoSuchMethodException {
		// Returns the handle for the caller to invoke. getMethod searches the public methods of
		// obj's class, including those inherited from superclasses and superinterfaces.
		if (M_getJMSMessageID == null || !M_getJMSMessageID.getDeclaringClass().equals(obj.getClass())) {
			Method m = obj.getClass().getMethod(
					"getJMSMessageID", EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_getJMSMessageID = m;
		}
		return M_getJMSMessageID;
	}

	/********** Workflow.getName ********/
	public static Method getM_Workflow_getName(final Object obj)
			throws SecurityException, NoSuchMethodException {
		// Same scheme for the workflow-name accessor: a public no-argument method resolved on
		// obj's runtime class, with the handle returned uninvoked.
		if (M_Workflow_getName == null || !M_Workflow_getName.getDeclaringClass().equals(obj.getClass())) {
			Method m = obj.getClass().getMethod(
					KConstants.kM_Workflow_getName, EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_Workflow_getName = m;
		}
		return M_Workflow_getName;
	}

	/********** Task.getName ********/
	public static Method getM_Task_getName(final Object obj)
			throws SecurityException, NoSuchMethodException {
		// Same scheme for the task-name accessor. A missing method surfaces as
		// NoSuchMethodException, and the earlier cached handle stays in place.
		if (M_Task_getName == null || !M_Task_getName.getDeclaringClass().equals(obj.getClass())) {
			Method m = obj.getClass().getMethod(
					KConstants.kM_Task_getName, EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_Task_getName = m;
		}
		return M_Task_getName;
	}

	/********** Task.getWorkflow ********/
	public static Method getM_Task_getWorkflow(final Object obj)
			throws SecurityException, NoSuchMethodException {
		// Same scheme for the task-to-workflow accessor. The returned Method must be invoked on an
		// object of a class compatible with its declaring class.
		if (M_Task_getWorkflow == null || !M_Task_getWorkflow.getDeclaringClass().equals(obj.getClass())) {
			Method m = obj.getClass().getMethod(
					KConstants.kM_Task_getWorkflow, EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_Task_getWorkflow = m;
		}
		return M_Task_getWorkflow;
	}

	/********** CallCustomProcessActivity.processName ********/
	public static Field getF_CallCustomProcessActivity_processName(final Object obj)
			throws SecurityException, NoSuchFieldException {
		// Returns the handle, not the value. The field must be declared on obj's exact class;
		// otherwise getDeclaredField throws NoSuchFieldException and the earlier handle stays
		// cached.
		if (F_CallCustomProcessActivity_processName == null || !F_CallCustomProcessActivity_processName.getDeclaringClass().equals(obj.getClass())) {
			Field f = obj.getClass()
					.getDeclaredField(
							KConstants.kF_CallCustomProcessActivity_processName);
			f.setAccessible(true);
			F_CallCustomProcessActivity_processName = f;
		}
		return F_CallCustomProcessActivity_processName;
	}

	/**
	 * Handles used only by the process-name override chain below. Each one is checked against the
	 * runtime class of the object it was last resolved from.
	 */
	private static Field F_CallProcessActivity_procNameXPathField = null;
	private static Field F_CallProcessActivity_RunnerField = null;

	private static Method M_CallProcessActivity_getCurrentAttributes = null;
	private static Method M_CallProcessActivity_runString = null;
	
	/**
	 * @return procNameXPathVal
	 */
	private static final String getF_CallProcessActivity_processNameXpathFieldValue(
			final Object obj) throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {

		// Reads the procNameXPath string field from the activity object obj, first resolving the
		// field declared on obj's own class when the cache is empty or belongs to another class.
		// The value is not evaluated here; resolveProcessNameDynamicOverrideProperty only uses it
		// to decide whether the override path runs.
		String procNameXPathVal = null;

		// get the ProcessName xpath field:
		final boolean isDebugEnabled = sLogger.isDebugEnabled();
		if (F_CallProcessActivity_procNameXPathField != null
				&& F_CallProcessActivity_procNameXPathField.getDeclaringClass()
						.equals(obj.getClass())) {
			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " procNameXPath field is already present: "
						+ F_CallProcessActivity_procNameXPathField);
			}
		} else {
			// else get the field reflection and cache it
			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Getting the procNameXPath field... ");
			}
			Field f = obj.getClass().getDeclaredField("procNameXPath");
			f.setAccessible(true);
			F_CallProcessActivity_procNameXPathField = f;

			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Got the procNameXPath field: "
						+ F_CallProcessActivity_procNameXPathField);
			}
		}

		if (isDebugEnabled) {
			sLogger.debug("ThreadName: " + Thread.currentThread()
					+ " getting procNameXPath field value ...");
		}

		// get the procNameXPath field value
		procNameXPathVal = (String) F_CallProcessActivity_procNameXPathField.get(obj);

		if (isDebugEnabled) {
			sLogger.debug("ThreadName: " + Thread.currentThread()
				+ " got procNameXPath field value as: " + procNameXPathVal);
		}
		return procNameXPathVal;
	}

	/**
	 * @return currAttsObj
	 */
	public static final Object invoke_CallProcessActivity_getCurrentAttributesMethod(
			Object processContext) throws SecurityException,
			NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		// Calls the no-argument getCurrentAttributes declared on processContext's own class;
		// getDeclaredMethod plus setAccessible reaches it whatever its access. The result is
		// returned to resolveProcessNameDynamicOverrideProperty, which passes it as the only
		// argument to runString.
		Object currAttsObj;

		final boolean isDebugEnabled = sLogger.isDebugEnabled();
		if (M_CallProcessActivity_getCurrentAttributes != null && M_CallProcessActivity_getCurrentAttributes.getDeclaringClass().equals(processContext.getClass())) {
			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " getCurrentAttributes method is already present");
			}
		} else {
			// else get the method reflection and cache it
			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Getting the getCurrentAttributes method ... ");
			}
			Method m = processContext
					.getClass().getDeclaredMethod("getCurrentAttributes",
							EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_CallProcessActivity_getCurrentAttributes = m;
			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Got the getCurrentAttributes method: " + M_CallProcessActivity_getCurrentAttributes);
			}
		}

		if (isDebugEnabled) {
			sLogger.debug("ThreadName: " + Thread.currentThread()
					+ " invoking the getCurrentAttributes method ... ");
		}

		// invoke the method
		currAttsObj = M_CallProcessActivity_getCurrentAttributes.invoke(processContext, EMPTY_OBJECT_ARRAY);
		if (isDebugEnabled) {
			sLogger.debug("ThreadName: " + Thread.currentThread()
					+ " result of invoking the getCurrentAttributes method: currAttsObj: " + currAttsObj);
		}
		return currAttsObj;
	}

	private static final Object getF_CallProcessActivity_runnerFieldValue(
			final Object obj)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {

		// Reads the runner field declared on obj's class. The returned object is the receiver on
		// which invoke_CallProcessActivity_runStringMethod calls runString.
		Object runnerObject = null;

		// get the runner field:
		final boolean isDebugEnabled = sLogger.isDebugEnabled();
		if (F_CallProcessActivity_RunnerField != null
				&& F_CallProcessActivity_RunnerField.getDeclaringClass()
						.equals(obj.getClass())) {
			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " runner field is already present: "
						+ F_CallProcessActivity_RunnerField);
			}
		} else {
			// else get the field reflection and cache it
			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Getting the runner field... ");
			}
			Field f = obj.getClass().getDeclaredField(
					"runner");
			f.setAccessible(true);
			F_CallProcessActivity_RunnerField = f;

			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Got the runner field: "
						+ F_CallProcessActivity_RunnerField);
			}
		}

		if (isDebugEnabled) {
			sLogger.debug("ThreadName: " + Thread.currentThread()
					+ " getting runner field value ...");
		}

		// get the runner field value
		runnerObject = F_CallProcessActivity_RunnerField.get(obj);
		if (isDebugEnabled) {
			sLogger.debug("ThreadName: " + Thread.currentThread()
					+ " got runner field value as: " + runnerObject);
		}

		return runnerObject;
	}

	/**
	 * @return strObj
	 */
	public static final Object invoke_CallProcessActivity_runStringMethod(
			Object runnerObject, Object currAttsObj) throws SecurityException,
			NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {

		// Resolves runString on runnerObject's own class with a single parameter, then invokes it
		// with currAttsObj. getDeclaredMethod matches parameter types exactly, so the declared
		// parameter type must be exactly currAttsObj's runtime class. The cache test looks only at
		// the runner's class, so later calls with the same runner class reuse the handle and must
		// pass attributes that its parameter type accepts.
		Object strObj;
		// get the runner.runString method
		final boolean isDebugEnabled = sLogger.isDebugEnabled();
		if (M_CallProcessActivity_runString != null && M_CallProcessActivity_runString.getDeclaringClass().equals(runnerObject.getClass())) {
			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " runner.runString method is already there: " + M_CallProcessActivity_runString);
			}
		} else {
			// else get the method reflection and cache it
			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Getting the runner.runString method ... ");
			}

			Method m = runnerObject.getClass()
					.getDeclaredMethod("runString", currAttsObj.getClass());
			m.setAccessible(true);
			M_CallProcessActivity_runString = m;

			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Got the runner.runString method: " + M_CallProcessActivity_runString);
			}
		}

		if (isDebugEnabled) {
			sLogger.debug("ThreadName: " + Thread.currentThread()
					+ " invoking the runner.runString(job.getCurrentAttributes()) ... ");
		}

		// invoke the runner.runString(job.getCurrentAttributes()) method
		strObj = M_CallProcessActivity_runString.invoke(runnerObject, currAttsObj);
		if (isDebugEnabled) {
			sLogger
					.debug("ThreadName: " + Thread.currentThread()
							+ " result of invoking the runner.runString(job.getCurrentAttributes()): "
							+ strObj);
		}

		return strObj;
	}

	// drops the first character when s starts with charsToRemove
	private static final String removeCharsFromStart(final String s,
			final String charsToRemove) {

		// Removes at most one character, whatever the length of charsToRemove: "/Proc/A" becomes
		// "Proc/A", and "//Proc" becomes "/Proc". Null and empty input are returned unchanged.
		String name = s;

		if (s == null || s.length() < 1) {
			return name;
		} else {

			if (s.startsWith(charsToRemove)) {
				name = s.substring(1);
			}
			return name;
		}
	}

	/**
	 * Resolves the process name from the dynamic override XPath; returns null
	 * when no override is specified.
	 */
	public static final String resolveProcessNameDynamicOverrideProperty(
			final Object obj, Object processContext) throws SecurityException,
			NoSuchFieldException, IllegalArgumentException,
			IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {

		// The steps run in a fixed order. The XPath field value decides whether the override
		// applies; only when it does are the current attributes fetched from processContext, the
		// runner read from obj, and runner.runString(attributes) invoked. For example, a runString
		// result of "/Sub/Child" is returned as "Sub/Child".
		final boolean isDebugEnabled  = sLogger.isDebugEnabled();

		final String procNameDNXPath = getF_CallProcessActivity_processNameXpathFieldValue(obj);

		// A null or whitespace-only value counts as not specified, and the method then returns
		// null without touching processContext.
		if (procNameDNXPath != null && procNameDNXPath.trim().length() > 0) {

			sLogger
					.debug("ThreadName: "
							+ Thread.currentThread()
							+ " Dynamic Override Property is specified");

			Object currAttsObj = invoke_CallProcessActivity_getCurrentAttributesMethod(processContext);
			Object runnerObject = getF_CallProcessActivity_runnerFieldValue(obj);
			Object strObj = invoke_CallProcessActivity_runStringMethod(
					runnerObject, currAttsObj);

			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Dynamic Process Name resolved: before removeCharsFromStart ->: " + strObj);
			}
			// The runString result is cast to String. A null result passes through
			// removeCharsFromStart unchanged and is returned as null, which the caller treats the
			// same as no override.
			final String processName = removeCharsFromStart((String) strObj, "/");

			if (sLogger.isDebugEnabled()) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Dynamic Process Name resolved: after removeCharsFromStart ->: " + processName);
			}
			return processName;

		} else {

			if (isDebugEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Dynamic Override Property is not specified");
			}

			return null;
		}
	}

	/**
	 * @return processName
	 */
	public static String getF_CallProcessActivity_processNameFieldValue(
			final Object obj) throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		// Reads the process-name field named by the constant, declared on obj's own class, and
		// returns its String value. This is the fallback getF_CallProcessActivity_processName uses
		// when the dynamic override yields no name.
		final boolean isDbgEnabled = sLogger.isDebugEnabled();

		if (F_CallProcessActivity_processName != null && F_CallProcessActivity_processName.getDeclaringClass().equals(obj.getClass())) {
			if (isDbgEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " F_CallProcessActivity_processName field is already present: "
						+ F_CallProcessActivity_processName);

			}
		} else {

			if (isDbgEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Getting the F_CallProcessActivity_processName field... ");
			}

			Field f = obj.getClass()
					.getDeclaredField(
							KConstants.kF_CallProcessActivity_processName);

			f.setAccessible(true);
			F_CallProcessActivity_processName = f;

			if (isDbgEnabled) {
				sLogger.debug("ThreadName: " + Thread.currentThread()
						+ " Getting the F_CallProcessActivity_processName field...: "
						+ F_CallProcessActivity_processName);
			}
		}

		String processName = (String) F_CallProcessActivity_processName.get(obj);

		if (isDbgEnabled) {
			sLogger.debug("ThreadName: " + Thread.currentThread()
					+ " static process name: " + processName);
		}

		return processName;
	}

	// prefers the dynamically resolved name, falls back to the static field value
	public static String getF_CallProcessActivity_processName(final Object obj, Object processContext)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		// If the override resolves to "Sub/Child", that value is returned. If it yields null or a
		// zero-length name, for example when runString returns just "/", the static field is read
		// instead. The override lookup always runs first, so an exception from it propagates
		// before any fallback is tried.
		String processName;

		final String name = resolveProcessNameDynamicOverrideProperty(obj, processContext);

		if (name != null && name.length() > 0) {
			processName = name;
		} else {
			processName = getF_CallProcessActivity_processNameFieldValue(obj);
		}

		return processName;
	}

	/**
	 * M_getCurrentTrack method
	 */
	public static Method M_getCurrentTrack = null;

	/**
	 * Resolves the handle once, from the first object's own declared methods, and the class is not
	 * checked again. Every later obj must be an instance on which that handle can be invoked;
	 * otherwise invoke throws IllegalArgumentException. Returns the invocation result, not the
	 * handle.
	 */
	public static Object getM_getCurrentTrack(Object obj)
	throws SecurityException, NoSuchMethodException, IllegalAccessException,
	InvocationTargetException {

		if (M_getCurrentTrack == null) {
			Method m = obj.getClass().getDeclaredMethod(
					"getCurrentTrack", EMPTY_CLASS_ARRAY);

			m.setAccessible(true);
			M_getCurrentTrack = m;
		}
		return M_getCurrentTrack.invoke(obj, EMPTY_OBJECT_ARRAY);
	}

	/**
	 * M_getFullTaskName method
	 */
	public static Method M_getFullTaskName = null;

	/**
	 * Same resolve-once scheme, but through getMethod, so an inherited public getFullTaskName is
	 * also accepted.
	 */
	public static Object getM_getFullTaskName(Object obj)
	throws SecurityException, NoSuchMethodException, IllegalAccessException,
	InvocationTargetException {
		if (M_getFullTaskName == null) {
			Method m = obj.getClass().getMethod("getFullTaskName",
					EMPTY_CLASS_ARRAY);

			m.setAccessible(true);
			M_getFullTaskName = m;
		}
		return M_getFullTaskName.invoke(obj, EMPTY_OBJECT_ARRAY);
	}

	/*******************************************************************************
	 * 
	 * starting of the new soap activity finisher class variables
	 * 
	 */

	// defaultsoapapplication
	private static Field F_DefaultSoapApplication_headerSoaplet = null;

	/**
	 * Looks up the field declared on handler's exact class, or else a public field it inherits,
	 * and returns the field's value from handler, not the Field. When the field is absent,
	 * NoSuchFieldException propagates.
	 */
	public static Object getF_DefaultSoapApplication_headerSoaplet(
			Object handler) throws SecurityException, NoSuchFieldException,
			IllegalAccessException {
		if (F_DefaultSoapApplication_headerSoaplet == null
				|| !F_DefaultSoapApplication_headerSoaplet.getDeclaringClass()
						.equals(handler.getClass())) {
			Class clazz = handler.getClass();

			Field f;
			try {
				f = clazz
						.getDeclaredField(KConstants.kF_DefaultSoapApplication_headerSoaplet);
			} catch (NoSuchFieldException e) {
				f = null;
			}

			// The declared-field attempt comes first so that a private or protected field on the
			// exact class is found. getField reaches only public fields, including inherited ones.
			if (f == null) {
				f = clazz
						.getField(KConstants.kF_DefaultSoapApplication_headerSoaplet);
			}
			f.setAccessible(true);
			F_DefaultSoapApplication_headerSoaplet = f;
		}
		return F_DefaultSoapApplication_headerSoaplet.get(handler);
	}

	/**
	 * Holds the handle for the service-config field, which is read from the soaplet handler by the
	 * accessor below.
	 */
	private static Field F_XDataAdapterSoaplet_ISoapServiceConfig = null;

	/**
	 * Same pattern: a field declared on the handler's exact class or inherited as a public field,
	 * re-resolved whenever the
	 * handler's class differs from the cached field's declaring class; the value read from handler
	 * is returned.
	 */
	public static Object getF_XDataAdapterSoaplet_ISoapServiceConfig(
			Object handler) throws SecurityException, NoSuchFieldException,
			IllegalAccessException {

		if (F_XDataAdapterSoaplet_ISoapServiceConfig == null
				|| !F_XDataAdapterSoaplet_ISoapServiceConfig
						.getDeclaringClass().equals(handler.getClass())) {

			Class clazz = handler.getClass();
			Field f;
			try {
				f = clazz
				.getDeclaredField(
						KConstants.kF_XDataAdapterSoaplet_ISoapServiceConfig);
			} catch (NoSuchFieldException e) {
				f = null;
			}

			if (f == null) {
				f = clazz
				.getField(
						KConstants.kF_XDataAdapterSoaplet_ISoapServiceConfig);
			}
			f.setAccessible(true);
			F_XDataAdapterSoaplet_ISoapServiceConfig = f;
		}
		return F_XDataAdapterSoaplet_ISoapServiceConfig.get(handler);
	}

	/**
	 * m_SoapServiceConfig.getConcreteWsdlNamespace(); SoapServiceConfigAdapter
	 */
	public static Method M_SoapServiceConfig_getConcreteWsdlNamespace = null;

	/**
	 * Resolves the public no-argument method named by the constant on handler's class, invokes it
	 * on handler, and returns the result. A missing method propagates as NoSuchMethodException.
	 */
	public static Object getM_SoapServiceConfig_getConcreteWsdlNamespace(
			Object handler) throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		if (M_SoapServiceConfig_getConcreteWsdlNamespace == null
				|| !M_SoapServiceConfig_getConcreteWsdlNamespace
						.getDeclaringClass().equals(handler.getClass())) {

			Method m = handler
					.getClass()
					.getMethod(
							KConstants.kM_SoapServiceConfig_getConcreteWsdlNamespace,
							EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_SoapServiceConfig_getConcreteWsdlNamespace = m;
		}
		Object result = M_SoapServiceConfig_getConcreteWsdlNamespace.invoke(
				handler, EMPTY_OBJECT_ARRAY);
		return result;
	}

	/**
	 * SoapServiceConfigAdapter endpointName field
	 */
	public static Field F_SoapServiceConfigAdapter_endpointName = null;

	/**
	 * Reads the endpoint-name field from handler. The field declared on handler's exact class is
	 * tried first, then a public field reachable through getField, and the field's value is
	 * returned.
	 */
	public static Object getF_SoapServiceConfigAdapter_endpointName(
			Object handler) throws SecurityException, NoSuchFieldException,
			IllegalAccessException {

		if (F_SoapServiceConfigAdapter_endpointName == null
				|| !F_SoapServiceConfigAdapter_endpointName
						.getDeclaringClass().equals(handler.getClass())) {
			
			Class clazz = handler.getClass();

			Field f;
			try {
				f = clazz
						.getDeclaredField(
								KConstants.kF_SoapServiceConfigAdapter_endpointName);
			} catch (NoSuchFieldException e) {
				f = null;
			}
			
			if (f == null) {
				f = clazz
				.getField(
						KConstants.kF_SoapServiceConfigAdapter_endpointName);
			}

			f.setAccessible(true);
			F_SoapServiceConfigAdapter_endpointName = f;
		}
		return F_SoapServiceConfigAdapter_endpointName.get(handler);
	}

	/**
	 * ExpandedName.getNamespaceURI();
	 */
	public static Method M_ExpandedName_getNamespaceURI = null;

	/**
	 * Invokes the public no-argument namespace-URI method on expObj and returns its result. The
	 * handle is resolved again when expObj's class differs from its declaring class.
	 */
	public static Object getM_ExpandedName_getNamespaceURI(Object expObj)
			throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		if (M_ExpandedName_getNamespaceURI == null
				|| !M_ExpandedName_getNamespaceURI.getDeclaringClass()
						.equals(expObj.getClass())) {
			Method m = expObj.getClass().getMethod(
					KConstants.kM_ExpandedName_getNamespaceURI,
					EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_ExpandedName_getNamespaceURI = m;
		}
		Object result = M_ExpandedName_getNamespaceURI.invoke(expObj,
				EMPTY_OBJECT_ARRAY);
		return result;
	}

	/**
	 * SoapMessage m; m.getTransportContext();
	 */
	public static Method M_SoapMessage_getTransportContext = null;

	public static Object getM_SoapMessage_getTransportContext(Object message)
			throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		// The handle is resolved once and no class check follows. Every later message must be
		// invokable through the first message's method handle.
		if (M_SoapMessage_getTransportContext == null) {
			Method m = message.getClass().getMethod(
					KConstants.kM_SoapMessage_getTransportContext,
					EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_SoapMessage_getTransportContext = m;
		}

		Object result = M_SoapMessage_getTransportContext.invoke(message,
				EMPTY_OBJECT_ARRAY);
		return result;
	}

	public static Method M_TransportContext_getTransportUri = null;

	public static Object getM_TransportContext_getTransportUri(
			Object stContextObj) throws SecurityException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		// Same resolve-once scheme: the no-argument transport-URI method is found on the first
		// context object's class and then reused.
		if (M_TransportContext_getTransportUri == null) {
			Method m = stContextObj.getClass()
					.getMethod(
							KConstants.kM_TransportContext_getTransportUri,
							EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_TransportContext_getTransportUri = m;
		}

		Object result = M_TransportContext_getTransportUri.invoke(stContextObj,
				EMPTY_OBJECT_ARRAY);
		return result;
	}

	/**
	 * DefaultSoapApplication.bodySoaplet m_bodySoaplet
	 */

	public static Field F_DefaultSoapApplication_bodySoaplet = null;

	public static Object getF_DefaultSoapApplication_bodySoaplet(
			Object soapAppObj) throws SecurityException, NoSuchFieldException,
			IllegalAccessException {

		// Uses the same two-step lookup as the header-soaplet accessor: declared on soapAppObj's
		// exact class first, then a public field. The field's value is returned.
		if (F_DefaultSoapApplication_bodySoaplet == null
				|| !F_DefaultSoapApplication_bodySoaplet.getDeclaringClass()
						.equals(soapAppObj.getClass())) {

			Class clazz = soapAppObj.getClass();
			Field f;
			try {
				f = clazz
						.getDeclaredField(KConstants.kF_DefaultSoapApplication_bodySoaplet);
			} catch (NoSuchFieldException e) {
				f = null;
			}

			if (f == null) {
				f = clazz
						.getField(KConstants.kF_DefaultSoapApplication_bodySoaplet);

			}
			f.setAccessible(true);
			F_DefaultSoapApplication_bodySoaplet = f;
		}
		return F_DefaultSoapApplication_bodySoaplet.get(soapAppObj);
	}

	/**
	 * XDataAdapterSoaplet.operationName
	 */

	public static Field F_XDataAdapterSoaplet_operationName = null;

	public static Object getF_XDataAdapterSoaplet_operationName(Object handler)
			throws SecurityException, NoSuchFieldException,
			IllegalAccessException {

		// Same two-step lookup, applied to the operation-name field of the handler. The handle is
		// resolved again whenever handler's class is not the field's declaring class.
		if (F_XDataAdapterSoaplet_operationName == null
				|| !F_XDataAdapterSoaplet_operationName.getDeclaringClass()
						.equals(handler.getClass())) {

			
			Class clazz = handler.getClass();

			Field f;
			try {
				f = clazz
						.getDeclaredField(
								KConstants.kF_XDataAdapterSoaplet_operationName);
			} catch (NoSuchFieldException e) {
				f = null;
			}
			
			if (f == null) {
				f = clazz
				.getField(
						KConstants.kF_XDataAdapterSoaplet_operationName);
			}

			f.setAccessible(true);
			F_XDataAdapterSoaplet_operationName = f;
		}
		return F_XDataAdapterSoaplet_operationName.get(handler);
	}

	/**
	 * SoapSendReceiveActivityFinisher requestor field
	 */
	public static Field F_SoapSendReceiveActivity_requestor = null;

	public static Object getF_SoapSendReceiveActivity_requestor(
			Object activity) throws SecurityException, NoSuchFieldException,
			IllegalAccessException {

		// Reads the requestor field from the activity, looking first among fields declared on its
		// exact class and then among public ones.
		if (F_SoapSendReceiveActivity_requestor == null
				|| !F_SoapSendReceiveActivity_requestor.getDeclaringClass()
						.equals(activity.getClass())) {

			Class clazz = activity.getClass();
			Field f;
			try {
				f = clazz
						.getDeclaredField(KConstants.kF_SoapSendReceiveActivity_requestor);
			} catch (NoSuchFieldException e) {
				f = null;
			}

			if (f == null) {
				f = clazz
						.getField(KConstants.kF_SoapSendReceiveActivity_requestor);

			}

			f.setAccessible(true);
			F_SoapSendReceiveActivity_requestor = f;

		}
		return F_SoapSendReceiveActivity_requestor.get(activity);
	}

	/**
	 * SoapRequestor service config field, searched up the class hierarchy
	 */
	public static Field F_SoapRequestor_ISoapServiceConfig = null;

	public static Object getF_SoapRequestor_ISoapServiceConfig(
			Object soapRequestor) throws SecurityException,
			NoSuchFieldException, IllegalAccessException {

		// Walks from soapRequestor's class toward Object and takes the first class that declares
		// the field, so a private field on an ancestor can be reached, which getField could not
		// do. If no class declares it, the loop ends with clazz null and the cache is left as it
		// was.
		if (F_SoapRequestor_ISoapServiceConfig == null
				|| !F_SoapRequestor_ISoapServiceConfig.getDeclaringClass()
						.equals(soapRequestor.getClass())) {

			Class clazz = soapRequestor.getClass();
			while (clazz != null) {
				try {
					Field f = clazz
							.getDeclaredField(KConstants.kF_SoapRequestor_ISoapServiceConfig);

					f.setAccessible(true);
					F_SoapRequestor_ISoapServiceConfig = f;

					break;
				} catch (NoSuchFieldException nsfe) {
					clazz = clazz.getSuperclass();
				}
			}
		}

		return F_SoapRequestor_ISoapServiceConfig.get(soapRequestor);
	}

	public static Field F_SoapCommonConfig_wsdlNamespace = null;

	public static Object getF_SoapCommonConfig_wsdlNamespace(
			Object soapServiceConfig) throws SecurityException,
			NoSuchFieldException, IllegalAccessException {

		// Uses the same upward walk. The handle is checked against soapServiceConfig's runtime
		// class, so when the field sits on an ancestor, the walk repeats on every call.
		if (F_SoapCommonConfig_wsdlNamespace == null
				|| !F_SoapCommonConfig_wsdlNamespace.getDeclaringClass()
						.equals(soapServiceConfig.getClass())) {

			Class clazz = soapServiceConfig.getClass();

			while (clazz != null) {
				try {
					Field f = clazz
							.getDeclaredField(KConstants.kF_SoapCommonConfig_wsdlNamespace);

					f.setAccessible(true);
					F_SoapCommonConfig_wsdlNamespace = f;

					break;
				} catch (NoSuchFieldException nsfe) {

					clazz = clazz.getSuperclass();
				}

			}

		}

		return F_SoapCommonConfig_wsdlNamespace.get(soapServiceConfig);
	}

	/**
	 * SoapRequestor SoapEngineConfig field
	 */

	public static Field F_SoapRequestor_SoapEngineConfig = null;

	public static Object getF_SoapRequestor_SoapEngineConfig(
			Object soapRequestor) throws SecurityException,
			NoSuchFieldException, IllegalAccessException {

		// Uses the same upward walk as the other requestor fields, but the handle is kept after
		// the first success without any class check.
		if (F_SoapRequestor_SoapEngineConfig == null) {

			Class clazz = soapRequestor.getClass();

			while (clazz != null) {
				try {
					Field f = clazz
							.getDeclaredField(KConstants.kF_SoapRequestor_SoapEngineConfig);

					f.setAccessible(true);
					F_SoapRequestor_SoapEngineConfig = f;

					break;
				} catch (NoSuchFieldException nsfe) {

					clazz = clazz.getSuperclass();
				}

			}
		}

		return F_SoapRequestor_SoapEngineConfig.get(soapRequestor);
	}

	/**
	 * SoapEngineConfig.urlToServiceConfigListMap
	 */

	public static Field F_SoapEngineConfig_urlToServiceConfigListMap = null;

	public static Object getF_SoapEngineConfig_urlToServiceConfigListMap(
			Object soapEngineConfig) throws SecurityException,
			NoSuchFieldException, IllegalAccessException {

		// Cached once with no class check, and looked up on the first config object's own
		// class, then among its public fields.
		if (F_SoapEngineConfig_urlToServiceConfigListMap == null){
			
			Class clazz = soapEngineConfig.getClass();
			
			Field f;
			try {
				f = clazz
						.getDeclaredField(KConstants.kF_SoapEngineConfig_urlToServiceConfigListMap);
			} catch (NoSuchFieldException e) {
				f = null;
			}
			
			
			if (f == null){
				 f = clazz.getField(
						 KConstants.kF_SoapEngineConfig_urlToServiceConfigListMap);
			 }
			
			f.setAccessible(true);
			F_SoapEngineConfig_urlToServiceConfigListMap = f;
		}

		return F_SoapEngineConfig_urlToServiceConfigListMap
				.get(soapEngineConfig);
	}

	/**
	 * SoapHttpRequestor SoapEndpointConfig field
	 */
	public static Field F_SoapHttpRequestor_SoapEndpointConfig = null;

	public static Object getF_SoapHttpRequestor_SoapEndpointConfig(
			Object soapRequestor) throws SecurityException,
			NoSuchFieldException, IllegalAccessException {

		// Resolves the field once, from the first requestor's declared fields or else its public
		// fields, and reuses that handle for every later requestor.
		if (F_SoapHttpRequestor_SoapEndpointConfig == null) {

			Class clazz = soapRequestor.getClass();
			
			Field f;
			try {
				f = clazz
						.getDeclaredField(KConstants.kF_SoapHttpRequestor_SoapEndpointConfig);
			} catch (NoSuchFieldException e) {
				f = null;
			}
			if (f == null){
				f = clazz.getField(
						KConstants.kF_SoapHttpRequestor_SoapEndpointConfig);
			}
			f.setAccessible(true);
			F_SoapHttpRequestor_SoapEndpointConfig = f;
		}

		return F_SoapHttpRequestor_SoapEndpointConfig.get(soapRequestor);
	}

	/**
	 * SoapEndpointConfig.kString
	 */
	public static Field F_SoapEndpointConfiguration_kString = null;

	public static Object getF_SoapEndpointConfiguration_kString(
			Object endPointConfig) throws SecurityException,
			NoSuchFieldException, IllegalAccessException {

		// Calls getFieldReflection twice, first over declared fields and then over public ones, so
		// the constant may list several comma-separated candidate names. The first call that finds
		// any candidate wins.
		if (F_SoapEndpointConfiguration_kString == null) {

			Class clazz = endPointConfig.getClass();
			F_SoapEndpointConfiguration_kString = getFieldReflection(
					KConstants.kF_SoapEndpointConfiguration_kString, clazz,
					true);
			if (F_SoapEndpointConfiguration_kString == null){
				F_SoapEndpointConfiguration_kString = getFieldReflection(
						KConstants.kF_SoapEndpointConfiguration_kString, clazz,
						false);
			}
			F_SoapEndpointConfiguration_kString.setAccessible(true);
		}

		return F_SoapEndpointConfiguration_kString.get(endPointConfig);
	}

	/**
	 * SoapRequestor operation name field, searched up the class hierarchy
	 */

	public static Field F_SoapRequestor_operationName = null;

	public static Object getF_SoapRequestor_operationName(Object soapRequestor)
			throws SecurityException, NoSuchFieldException,
			IllegalAccessException {

		// Walks the hierarchy upward to the first class declaring the operation-name field. The
		// handle is cached against the runtime class of the requestor.
		if (F_SoapRequestor_operationName == null
				|| !F_SoapRequestor_operationName.getDeclaringClass().equals(
						soapRequestor.getClass())) {

			Class clazz = soapRequestor.getClass();
			while (clazz != null) {
				try {
					Field f = clazz
							.getDeclaredField(KConstants.kF_SoapRequestor_operationName);

					f.setAccessible(true);
					F_SoapRequestor_operationName = f;

					break;
				} catch (NoSuchFieldException nsfe) {
					clazz = clazz.getSuperclass();
				}
			}
		}
		return F_SoapRequestor_operationName.get(soapRequestor);
	}

	/**
	 * DefaultXDataSoapletFinisher service config field
	 */

	public static Field F_DefaultXDataSoapletFinisher_ISoapServiceConfig = null;

	public static Object getF_DefaultXDataSoapletFinisher_ISoapServiceConfig(
			Object defaultXDataSoapletFinisher) throws SecurityException,
			NoSuchFieldException, IllegalAccessException {

		// Resolved once through the candidate-name lists, declared fields first and then public
		// ones. The value is read from the finisher that is passed in.
		if (F_DefaultXDataSoapletFinisher_ISoapServiceConfig == null) {
	
			Class clazz = defaultXDataSoapletFinisher.getClass();
			
			F_DefaultXDataSoapletFinisher_ISoapServiceConfig = getFieldReflection(
					KConstants.kF_DefaultXDataSoapletFinisher_ISoapServiceConfig,
					clazz, true);
			
			if (F_DefaultXDataSoapletFinisher_ISoapServiceConfig == null){
				F_DefaultXDataSoapletFinisher_ISoapServiceConfig = getFieldReflection(
						KConstants.kF_DefaultXDataSoapletFinisher_ISoapServiceConfig,
						clazz, false);
			}
			F_DefaultXDataSoapletFinisher_ISoapServiceConfig.setAccessible(true);
		}
		return F_DefaultXDataSoapletFinisher_ISoapServiceConfig
				.get(defaultXDataSoapletFinisher);
	}

	/**
	 * TransportContext.getUrl()
	 */
	public static Method M_TransportContext_getUrl = null;

	public static Object getM_TransportContext_getUrl(Object transportContext)
			throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		// Resolves the no-argument URL method once on the first context object's class, then
		// invokes it on each transportContext passed in.
		if (M_TransportContext_getUrl == null) {

			Method m = transportContext.getClass().getMethod(
					KConstants.kM_TransportContext_getUrl, EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_TransportContext_getUrl = m;
		}
		Object result = M_TransportContext_getUrl.invoke(transportContext,
				EMPTY_OBJECT_ARRAY);
		return result;
	}

	/**
	 * DefaultXDataSoapletFinisher soap message field
	 */

	public static Field F_DefaultXDataSoapletFinisher_SoapMessage = null;

	public static Object getF_DefaultXDataSoapletFinisher_SoapMessage(
			Object defaultXDataSoapletFinisher) throws SecurityException,
			NoSuchFieldException, IllegalAccessException {

		// Same once-only candidate-list lookup, here for the finisher's soap-message field.
		if (F_DefaultXDataSoapletFinisher_SoapMessage == null) {
	
			Class clazz = defaultXDataSoapletFinisher.getClass();
			
			F_DefaultXDataSoapletFinisher_SoapMessage = getFieldReflection(
					KConstants.kF_DefaultXDataSoapletFinisher_SoapMessage,
					clazz, true);
			
			if (F_DefaultXDataSoapletFinisher_SoapMessage == null) {
				F_DefaultXDataSoapletFinisher_SoapMessage = getFieldReflection(
						KConstants.kF_DefaultXDataSoapletFinisher_SoapMessage,
						clazz, false);
			}
			F_DefaultXDataSoapletFinisher_SoapMessage.setAccessible(true);
		}
		return F_DefaultXDataSoapletFinisher_SoapMessage
				.get(defaultXDataSoapletFinisher);
	}

	/**
	 * DefaultXDataSoapletFinisher operation context field
	 */

	public static Field F_DefaultXDataSoapletFinisher_OperationContext = null;

	public static Object getF_DefaultXDataSoapletFinisher_OperationContext(
			Object defaultXDataSoapletFinisher) throws SecurityException,
			NoSuchFieldException, IllegalAccessException {

		// Same once-only candidate-list lookup, here for the finisher's operation-context field.
		// The returned object is the kind of receiver getM_OperationContext_getOperationName
		// invokes on.
		if (F_DefaultXDataSoapletFinisher_OperationContext == null) {
	
			Class clazz = defaultXDataSoapletFinisher.getClass();
			F_DefaultXDataSoapletFinisher_OperationContext = getFieldReflection(
					KConstants.kF_DefaultXDataSoapletFinisher_OperationContext,
					clazz, true);
			
			if (F_DefaultXDataSoapletFinisher_OperationContext == null) {
				F_DefaultXDataSoapletFinisher_OperationContext = getFieldReflection(
						KConstants.kF_DefaultXDataSoapletFinisher_OperationContext,
						clazz, false);
			}
			F_DefaultXDataSoapletFinisher_OperationContext.setAccessible(true);
		}
		return F_DefaultXDataSoapletFinisher_OperationContext
				.get(defaultXDataSoapletFinisher);
	}

	/**
	 * OperationContext.getOperationName()
	 */

	public static Method M_OperationContext_getOperationName = null;

	public static Object getM_OperationContext_getOperationName(
			Object operationContext) throws SecurityException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {

		// Resolves the public no-argument method once, then returns the result of invoking it on
		// the operationContext passed in.
		if (M_OperationContext_getOperationName == null){
	
			Method m = operationContext.getClass()
					.getMethod(KConstants.kM_OperationContext_getOperationName,
							EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_OperationContext_getOperationName = m;
		}
		Object result = M_OperationContext_getOperationName.invoke(
				operationContext, EMPTY_OBJECT_ARRAY);
		return result;
	}

	/**
	 * getData()
	 */
	public static Method M_getData = null;

	public static Object getM_getData(Object parmAnyTypeXinXmlElement)
			throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// Looks up the literal name getData once, among public methods, and invokes it on each
		// element passed in.
		if (M_getData == null) {

			Method m = parmAnyTypeXinXmlElement.getClass().getMethod("getData", EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_getData = m;
		}
		return M_getData.invoke(parmAnyTypeXinXmlElement, EMPTY_OBJECT_ARRAY);
	}

	/**
	 * SoapMessage.getSoapHeaderBlocks() message
	 */
	

	public static Method M_SoapMessage_getSoapHeaderBlocks = null;
	public static Class C_SoapMessage_Class = null;
	
	public static Method getM_SoapMessage_getSoapHeaderBlocks(final Object message)
	throws SecurityException, NoSuchMethodException,
	IllegalAccessException, InvocationTargetException {
		
		// Returns the handle uninvoked, so the caller supplies the message to invoke it on. The
		// handle is resolved again whenever message's class is not the method's declaring class.
		if (M_SoapMessage_getSoapHeaderBlocks == null 
				|| !M_SoapMessage_getSoapHeaderBlocks.getDeclaringClass().equals(
						message.getClass())
		) {

			Method m = message.getClass()
					.getMethod(KConstants.kM_SoapMessage_getSoapHeaderBlocks, EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_SoapMessage_getSoapHeaderBlocks = m;
		}
		
		return M_SoapMessage_getSoapHeaderBlocks;
	}
	
	/**
	 * xinXmlElement.getElement()
	 */

	public static Method M_XinXmlElement_getElement = null;

	public static Object getM_XinXmlElement_getElement(Object xinXmlElement)
			throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		// Invokes the public no-argument element accessor on xinXmlElement. The handle is resolved
		// again when the element's runtime class differs from the method's declaring class.
		if (M_XinXmlElement_getElement == null
				|| !M_XinXmlElement_getElement.getDeclaringClass().equals(
						xinXmlElement.getClass())) {

			Method m = xinXmlElement.getClass().getMethod(
					KConstants.kM_XinXmlElement_getElement, EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_XinXmlElement_getElement = m;
		}
		Object result = M_XinXmlElement_getElement.invoke(xinXmlElement,
				EMPTY_OBJECT_ARRAY);
		return result;
	}

	/**
	 * paramAnyType.getName()
	 */

	public static Method M_XiNode_getName = null;

	public static Object getM_XiNode_getName(Object paramAnyType)
			throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		// Resolved once from the first node's class. The result is the kind of name object that
		// getM_ExpandedName_getLocalName takes.
		if (M_XiNode_getName == null) {

			Method m = paramAnyType.getClass().getMethod(
					KConstants.kM_XiNode_getName, EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_XiNode_getName = m;
		}
		Object result = M_XiNode_getName.invoke(paramAnyType,
				EMPTY_OBJECT_ARRAY);
		return result;
	}

	/**
	 * paramAnyType.getName().getLocalName()
	 */

	public static Method M_ExpandedName_getLocalName = null;

	public static Object getM_ExpandedName_getLocalName(Object expandedName)
			throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		// Resolved once; the handle is then invoked on each expandedName without checking its
		// class.
		if (M_ExpandedName_getLocalName == null) {

			Method m = expandedName.getClass().getMethod(
					KConstants.kM_ExpandedName_getLocalName, EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_ExpandedName_getLocalName = m;
		}
		Object result = M_ExpandedName_getLocalName.invoke(expandedName,
				EMPTY_OBJECT_ARRAY);
		return result;
	}

	/**
	 * prop.getStringValue()
	 */

	public static Method M_Attribute_getStringValue = null;

	public static Method getM_Attribute_getStringValue(Object txtPropObj)
			throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		// Returns the handle uninvoked. The caller invokes it on txtPropObj to get the string
		// value.
		if (M_Attribute_getStringValue == null
				|| !M_Attribute_getStringValue.getDeclaringClass().equals(
						txtPropObj.getClass())) {

			Method m = txtPropObj.getClass().getMethod(
					KConstants.kM_Attribute_getStringValue, EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_Attribute_getStringValue = m;
		}
		return M_Attribute_getStringValue;
	}

	/**
	 * paramAnyType.getAttribute("type")
	 */
	public static Method M_XiNode_getAttribute = null;

	public static Object getM_XiNode_getAttribute(Object element,
			Class[] paramTypes, Object[] parameters) throws SecurityException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {

		// paramTypes is used only when the handle is resolved or resolved again, while parameters
		// is passed on every call. parameters must therefore match the cached signature, for
		// example one element for a one-parameter getAttribute.
		if (M_XiNode_getAttribute == null
				|| !M_XiNode_getAttribute.getDeclaringClass().equals(
						element.getClass())) {

			Method m = element.getClass().getMethod(
					KConstants.kM_XiNode_getAttribute, paramTypes);
			m.setAccessible(true);
			M_XiNode_getAttribute = m;
		}
		Object result = M_XiNode_getAttribute
				.invoke(element, parameters);
		return result;
	}

	/**
	 * ESBMessage.getSoapMessage() message
	 */
	public static Method M_MessageContext_getSoapMessage = null;

	public static Object getM_MessageContext_getSoapMessage(
			Object esbMessageContext) throws SecurityException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {

		// Invokes the public no-argument soap-message accessor on the message context and returns
		// the result, resolving the handle again when the context's class changes.
		if (M_MessageContext_getSoapMessage == null
				|| !M_MessageContext_getSoapMessage.getDeclaringClass().equals(
						esbMessageContext.getClass())) {

			Method m = esbMessageContext
					.getClass()
					.getMethod(
							KConstants.kM_MessageContext_getSoapMessage,
							EMPTY_CLASS_ARRAY);

			m.setAccessible(true);
			M_MessageContext_getSoapMessage = m;
		}
		Object result = M_MessageContext_getSoapMessage.invoke(
				esbMessageContext, EMPTY_OBJECT_ARRAY);
		return result;
	}

	/**
	 * xinElement.getXmlCursor()
	 */
	public static Method M_XinXmlElement_getXmlCursor = null;

	public static Object getM_XinXmlElement_getXmlCursor(
			Object xinXmlElement) throws SecurityException,
			NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {

		// Invokes the public no-argument cursor accessor on the element. The result is the
		// receiver expected by the two XmlCursor methods below.
		if (M_XinXmlElement_getXmlCursor == null
				|| !M_XinXmlElement_getXmlCursor.getDeclaringClass().equals(
						xinXmlElement.getClass())) {

			Method m = xinXmlElement
					.getClass()
					.getMethod(
							KConstants.kM_XinXmlElement_getXmlCursor,
							EMPTY_CLASS_ARRAY);

			m.setAccessible(true);
			M_XinXmlElement_getXmlCursor = m;
		}
		Object result = M_XinXmlElement_getXmlCursor.invoke(xinXmlElement,
				EMPTY_OBJECT_ARRAY);
		return result;
	}

	/**
	 * cursor.createElement(parmAnyType.getName())
	 */
	public static Method M_XmlCursor_createElement = null;

	public static Object getM_XmlCursor_createElement(Object xmlCursor,
			Class[] paramTypes, Object[] parameters) throws SecurityException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		// Resolves the method using the caller's paramTypes, then invokes it with parameters. Both
		// arrays must describe the same signature as the one first cached for this cursor class.
		if (M_XmlCursor_createElement == null
				|| !M_XmlCursor_createElement.getDeclaringClass().equals(
						xmlCursor.getClass())) {

			Method m = xmlCursor.getClass().getMethod(
					KConstants.kM_XmlCursor_createElement, paramTypes);

			m.setAccessible(true);
			M_XmlCursor_createElement = m;
		}
		Object result = M_XmlCursor_createElement.invoke(xmlCursor,
				parameters);
		return result;
	}

	/**
	 * cursor.setAttributeStringValue(...)
	 */

	public static Method M_XmlCursor_setAttributeStringValue = null;

	public static Object getM_XmlCursor_setAttributeStringValue(
			Object xmlCursor, Class[] paramTypes, Object[] parameters)
			throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		// Same scheme as createElement. A class change triggers a new lookup with the paramTypes
		// supplied on that call.
		if (M_XmlCursor_setAttributeStringValue == null
				|| !M_XmlCursor_setAttributeStringValue.getDeclaringClass()
						.equals(xmlCursor.getClass())) {

			Method m = xmlCursor.getClass()
					.getMethod(
							KConstants.kM_XmlCursor_setAttributeStringValue,
							paramTypes);

			m.setAccessible(true);
			M_XmlCursor_setAttributeStringValue = m;
		}

		Object result = M_XmlCursor_setAttributeStringValue.invoke(xmlCursor,
				parameters);
		return result;
	}
	
	/** 
	 * urlConnection.addRequestHeader(...)
	 */
	public static Method M_addRequestHeader = null;

	public static Object getM_addRequestHeader(Object urlConnection, Class[] parameterTypes,
			Object[] parameters) throws SecurityException,
			NoSuchMethodException, IllegalAccessException 
				, InvocationTargetException {

		// Resolves the public method by the literal name addRequestHeader with the given parameter
		// types, then invokes it on urlConnection and returns whatever invoke yields.
		if (M_addRequestHeader == null
				|| !M_addRequestHeader.getDeclaringClass().equals(
						urlConnection.getClass())) {

			Method m = urlConnection.getClass().getMethod(
					"addRequestHeader", parameterTypes);

			m.setAccessible(true);
			M_addRequestHeader = m;
		}

		Object result = M_addRequestHeader
				.invoke(urlConnection, parameters);

		return result;
	}

	/** 
	 * urlConnection.getHeader(...)
	 */
	public static Method M_getHeader = null;

	public static Object getM_getHeader(Object urlConnection, Class[] parameterTypes,
			Object[] parameters) throws SecurityException,
			NoSuchMethodException, IllegalAccessException 
				, InvocationTargetException {

		// Same scheme with the literal name getHeader. The handle is resolved again whenever
		// urlConnection's class is not its declaring class.
		if (M_getHeader == null
				|| !M_getHeader.getDeclaringClass().equals(
						urlConnection.getClass())) {

			Method m = urlConnection.getClass().getMethod(
					"getHeader", parameterTypes);

			m.setAccessible(true);
			M_getHeader = m;
		}

		Object result = M_getHeader
				.invoke(urlConnection, parameters);

		return result;
	}

	/**
	* Message get property 
	* 
	* @param message The EMS message handler that contains the property.
	* @param parameterTypes The parameter types.
	* @param parameters The arguments.
	* @return The method value.
	*/

	public static Method M_getObjectProperty = null;

	public static Object getM_getObjectProperty(Object message, Class[] parameterTypes,
			Object[] parameters) throws SecurityException,
			NoSuchMethodException, IllegalAccessException 
				, InvocationTargetException 
				{

		// Resolves the public method named getStringProperty with the given parameter types on the
		// first message's class. It is cached without a class check and then invoked on every
		// later message with parameters.
		if (M_getObjectProperty == null){

			Method m = message.getClass().getMethod(
					"getStringProperty", parameterTypes);
		
			m.setAccessible(true);
			M_getObjectProperty = m;
		}

		Object result = M_getObjectProperty
				.invoke(message, parameters);

		return result;
	}

	/**
	* Message set property 
	* 
	* @param message The EMS message handler that contains the property.
	* @param parameterTypes The parameter types.
	* @param parameters The arguments.
	* @return The method value.
	*/

	public static Method M_setObjectProperty = null;

	public static Object getM_setObjectProperty(Object message, Class[] parameterTypes,
			Object[] parameters) throws SecurityException,
			NoSuchMethodException, IllegalAccessException 
				, InvocationTargetException 
				{

		// Resolves the public method named setStringProperty once with the given parameter types
		// and invokes it on each message passed in, returning whatever invoke yields.
		if (M_setObjectProperty == null){

			Method m = message.getClass().getMethod(
					"setStringProperty", parameterTypes);

			m.setAccessible(true);
			M_setObjectProperty = m;
		}

		Object result = M_setObjectProperty
				.invoke(message, parameters);

		return result;
	}

	/**
	 * activity.getConfigParms()
	 */

	public static Method M_Activity_getConfigParms = null;

	public static Object getM_Activity_getConfigParms(Object activity)
			throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		// Resolves the no-argument config-parameter method once on the first activity's class,
		// then invokes it on each activity passed in.
		if (M_Activity_getConfigParms == null) {

			Method m = activity.getClass().getMethod(
					KConstants.kM_Activity_getConfigParms, EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			M_Activity_getConfigParms = m;
		}

		Object result = M_Activity_getConfigParms.invoke(activity,
				EMPTY_OBJECT_ARRAY);
		return result;
	}
	
	/** xiChild.getString(...)
	 */
	public static Method M_XiChild_getString = null;

	public static Object getM_XiChild_getString(Object xiChild,
			Class[] paramTypes, Object[] parameters)
			throws SecurityException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		// Uses getDeclaredMethod on the first xiChild's own class, so the method must be declared
		// there rather than inherited. It is resolved once with paramTypes and then invoked on
		// every later xiChild with parameters.
		if (M_XiChild_getString == null) {

			Method m = xiChild.getClass().getDeclaredMethod(				
					KConstants.kM_XiChild_getString, paramTypes);
			m.setAccessible(true);
			M_XiChild_getString = m;
		}

		return M_XiChild_getString.invoke(xiChild, parameters);
	}

}
