/*
 * Looks up fields and zero- or fixed-argument methods on runtime objects by name through
 * reflection, keeps each handle in its own static slot, and in most cases reads the field or
 * invokes the method on the given object. Most getters reuse a cached handle only while its
 * declaring class equals the argument's runtime class and look it up again otherwise. The rest
 * fill the slot once from the first object and reuse it for every later call. Several names come
 * from KConstants, some as comma-separated candidate lists tried through getFieldReflection. A
 * per-key usage counter, an upward class walk for a connection field, and a process-name
 * resolution that prefers a dynamically computed name over a stored one sit beside these caches.
 */
package com.dorratra.soaextension.tibcobw.util;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static-only holder: every member is static, and the private constructor below keeps the class
 * from being instantiated.
 */
public final class TibcoReflectionCache 
{

	/**
	 * Private so callers use the static members and never create an instance.
	 */
	private TibcoReflectionCache()
	{
		
	}

	/**
	 * Passed as the parameter-type list when looking up methods that take no arguments, so no new
	 * empty array is built on each lookup.
	 */
	public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

	/**
	 * Passed as the argument list when invoking the cached zero-argument methods.
	 */
	public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

	/**
	 * Logger fetched once when the class is initialised and shared by every method for debug and
	 * info output.
	 */
	private static IModuleFeedbackChannel sLogger = TibcoBWUtils.getLogger();

	/**
	 * Handle slots below start as null and are written only by their own getter. A slot left null
	 * after a failed lookup makes the next call try the lookup again.
	 */
	private static Field fJobM = null;

	private static Field fJobDataProcessInstanceVars = null;

	private static Field fCallCustomProcessActivityProcessName = null;
	
	private static Field fCallProcessActivityProcessName = null;

	private static Method mJobGetWorkflow = null;

	private static Method mWorkflowGetName = null;
	
	private static Method mTaskGetWorkflow = null;

	private static Method mTaskGetName = null;
	
	private static Method mGetJMSMessageID = null;
	
	/*
	 * Class Name of EMS
	 */
	private static String emsProbedCLassName1 ="TibjmsxSessionImp";
	
	/**
	 * getEmsField matches this or the other probed value as a substring of the fully qualified
	 * class name, so the package prefix does not stop a match.
	 */
	private static String emsProbedCLassName2 ="TibjmsSession";
	

	/**
	 * Prefix for debug lines; it is followed by Thread.currentThread(), whose toString gives the
	 * thread's name, priority and group.
	 */
	private static final String THREAD_NAME = "ThreadName: ";

	/**
	 * Maps each key passed to increamentCICount to an AtomicInteger. An entry exists only while
	 * its count is above zero, because decreamentCICount removes it on reaching zero.
	 */
	private static ConcurrentHashMap ciCount = new ConcurrentHashMap();

	/**
	 * Synchronized on the class so the containsKey check and the put act as one step against the
	 * decrement below. The first call for a key stores 1 and returns 1, and later calls return 2,
	 * 3 and so on. A key removed by the decrement starts again at 1.
	 */
	public static synchronized int increamentCICount(Object componentName)
	{
		if(!ciCount.containsKey(componentName))
		{
			ciCount.put(componentName, new AtomicInteger(1));
			return 1;
		}
		// The entry exists here because the containsKey check and this read run under the same
		// class lock that guards every write to the map.
		return ((AtomicInteger)ciCount.get(componentName)).incrementAndGet();
	}

	/**
	 * Returns 0 for a key that has no entry and creates none. Example: two increments give 2; a
	 * decrement returns 1; a second returns 0 and drops the entry.
	 */
	public static synchronized int decreamentCICount(Object componentName)
	{
		int count = 0;
		if(ciCount.containsKey(componentName)){
			count =  ((AtomicInteger)ciCount.get(componentName)).decrementAndGet();
			// Uses <= 0 rather than == 0, so a count that somehow went below zero also has its
			// entry removed instead of lingering.
			if(count<=0){
				ciCount.remove(componentName);
			}
		}
		return count;
	}


	/**
	 * Looks up a field by trying each comma-separated name in mapValues in turn and returns the
	 * first that exists, or null when none does; it never throws NoSuchFieldException. Whitespace
	 * around each name is trimmed, so "a, b" tries "a" and then "b". With isGetDeclaredField true,
	 * only fields declared by clazz itself are searched, private ones included. With false,
	 * only public fields are searched, inherited ones included.
	 */
	public static Field getFieldReflection(String mapValues , Class clazz ,
			boolean isGetDeclaredField)
	{
		// String.split always returns a non-null array with at least one element, so the search
		// below always runs; mapValues itself must not be null. For "a,,b" the middle candidate is
		// empty and simply fails to match.
		String[] splitValues = mapValues.split(",");
		Field field = null;
		
		if(splitValues  != null && splitValues.length>0)
		{
			field = findFirstField(splitValues, clazz, isGetDeclaredField);
		}
		return field;
	}

	/**
	 * Walks the candidates in order and stops at the first lookup that succeeds. It trims each
	 * entry in the caller's array in place. A missing name is caught per candidate, so a later
	 * candidate still gets tried, and null comes back when all fail.
	 */
	private static Field findFirstField(String[] splitValues, Class clazz, boolean isGetDeclaredField) {
		Field field = null;
		for(int i=0; i<splitValues.length; i++)
		{
			splitValues[i] = splitValues[i].trim();
			String splitValue = splitValues[i];
			try {
				field = lookUpField(isGetDeclaredField, clazz, splitValue);
				if(field != null)
				{
					sLogger.debug("Field name found");
					return field;
				}
			}
			catch (NoSuchFieldException e) {
				// Only the failure on the last candidate is logged at info level, because it means
				// the whole list failed; earlier misses are routine and go to debug.
				if(i == splitValues.length-1 ){
					sLogger.info("Field Name not found " + e);
				}
				else
				{ 
					sLogger.debug("Fetching field name in progress");
				}
			}
		}
		return field;
	}

	/**
	 * Throws NoSuchFieldException rather than returning null when the name is absent;
	 * findFirstField relies on that exception to move on to the next candidate.
	 */
	private static Field lookUpField(boolean isGetDeclaredField, Class clazz, String splitValue)
			throws NoSuchFieldException {
		Field field = null;
		if(isGetDeclaredField )
		{	
			field = clazz.getDeclaredField(splitValue);
			if(field!=null ){
				// Making the field accessible lets private or package-level fields found by
				// getDeclaredField be read without an IllegalAccessException.
				field.setAccessible(true);
				}
		}
		else {
			field = clazz.getField(splitValue);
			if(field!=null ){ 
				field.setAccessible(true);
				}
		}
		return field;
	}


	/**
	 * Method counterpart of getFieldReflection: candidates in mapValues are tried left to right
	 * with the same parameter types, and the first match is returned. Null means no candidate
	 * matched. getDeclaredMethod searches only clazz's own methods; getMethod searches only
	 * public ones, inherited ones included.
	 */
	public static Method getMethodReflection(String mapValues , Class clazz ,
			Class[] emptyClassArray,boolean isGetDeclaredMethod)
	{
		Method method = null;
		String[] splitValues = mapValues.split(",");

		if(splitValues  != null && splitValues.length>0)
		{
			// Each candidate is trimmed in place before lookup, so "getA, getB" tries "getA" and
			// then "getB". The same parameter-type array is used for every candidate.
			for(int i=0; i<splitValues.length; i++)
			{
				splitValues[i] = splitValues[i].trim();
				String splitValue = splitValues[i];
				
				// lookUpMethod catches NoSuchMethodException and returns null, which is what lets
				// this loop continue to the next candidate.
				method = lookUpMethod(
						splitValue, i, isGetDeclaredMethod, clazz, emptyClassArray, splitValues);
				if(method != null)
				{
					return method;
				}
			}
	}
		return method;
	}

	/**
	 * The index and the whole array are passed only to pick the log message, last candidate versus
	 * others. Both not-found cases log at debug level, unlike the field search, which logs its
	 * final miss at info.
	 */
	private static Method lookUpMethod(
			String splitValue, int i, boolean isGetDeclaredMethod, Class clazz, Class[] emptyClassArray, String[] splitValues) {
		Method method = null;
		try {
			if(isGetDeclaredMethod )
			{	
				method = clazz.getDeclaredMethod(splitValue , emptyClassArray);
				// setAccessible lets non-public declared methods be invoked later by callers of
				// getMethodReflection.
				method.setAccessible(true);
			}
			else
			{
				method = clazz.getMethod(splitValue , emptyClassArray);
				if(method!=null){
					method.setAccessible(true);
					}
			}
			if(method != null)
			{
				sLogger.debug("Method name found");
			}
		}
		catch (NoSuchMethodException e) {
			if(i== splitValues.length-1 ){
				sLogger.debug("Method Name not found");
			}
			else { 
				sLogger.debug("Fetching method name in progress");
				}
		}
		return method;
	}
	
	/**
	 * Reuses the cached field while it was declared by obj's exact class and otherwise searches
	 * again with declared-field lookup over the candidate names in KConstants.KF_JOB_M. A failed
	 * search stores null, so the next call searches again. obj must not be null.
	 */
	public static Field getFJobM(final Object obj)
	{
		if(fJobM == null || !fJobM.getDeclaringClass().equals(obj.getClass()))
		{
			 Class clazz = obj.getClass();
			fJobM = getFieldReflection(KConstants.KF_JOB_M, 
					clazz,true);
		}
		return fJobM;
	}
	
	
	/**
	 * Unlike getFJobM, this looks up one exact declared name and lets NoSuchFieldException reach
	 * the caller instead of returning null.
	 */
	public static Field getfJobDataProcessInstanceVars(final Object obj) throws NoSuchFieldException
	{
		if(fJobDataProcessInstanceVars == null || 
				!fJobDataProcessInstanceVars.getDeclaringClass().equals(obj.getClass()))
		{
			Field f = obj.getClass().getDeclaredField(KConstants.KF_JOBDATA_PROCESSINSTANCEVARS);
			f.setAccessible(true);
			fJobDataProcessInstanceVars = f;
			sLogger.debug("Accessed getF_JobData_processInstanceVars");
		}
		return fJobDataProcessInstanceVars;
	}
	private static Field fTibcoJMSSessionConnection    =null;
	/**
	 * The cached field is declared by the session class found in the walk. When obj is an instance
	 * of a subclass of that class, the declaring-class check fails, so the walk runs again on each
	 * call.
	 */
	public static Field getFemsConnection(final Object obj) throws NoSuchFieldException	
	{
		if(fTibcoJMSSessionConnection == null  || 
				!fTibcoJMSSessionConnection.getDeclaringClass().equals(obj.getClass()))
		{
			fTibcoJMSSessionConnection = getEmsField(obj);
		}
		return fTibcoJMSSessionConnection;
	}

	/**
	 * Walks up from obj's runtime class to the first class whose name contains either EMS session
	 * name, then reads the connection field declared there. Without such a class in its
	 * superclass chain, NoSuchFieldException is thrown. That matched class must itself declare the
	 * field, because getDeclaredField does not search further up.
	 */
	private synchronized static Field getEmsField(final Object obj) throws NoSuchFieldException {
		// walk up to the EMS session class that declares the connection field
		Class clazz = obj.getClass();
		// Stops at the first class in the superclass chain whose name contains either probed
		// substring; reaching past Object leaves clazz null.
		while(clazz != null && !(clazz.getName().contains(emsProbedCLassName1) || clazz.getName().contains(emsProbedCLassName2)))
		{
			clazz =  clazz.getSuperclass();
		}
		// The exception carries the connection field's name so a caller sees which field could not
		// be reached.
		if(clazz == null)
			throw new NoSuchFieldException(KConstants.F_TIBEMSSESSION_CONNECTION);
		Field field = clazz.getDeclaredField(KConstants.F_TIBEMSSESSION_CONNECTION);
		field.setAccessible(true);
		return field;
	}
	
	/**
	 * Returns the Method without invoking it. getMethod finds only public methods, inherited ones
	 * included. For an inherited method the declaring class differs from obj's class, so the
	 * lookup repeats each call.
	 */
	public static Method getKMJobGetWorkflow(final Object obj) throws NoSuchMethodException
	{
		if(mJobGetWorkflow == null || !mJobGetWorkflow.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_JOB_GETWORKFLOW, 
					TibcoReflectionCache.EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mJobGetWorkflow = m;
		}
		return mJobGetWorkflow;
	}
	
	
	/**
	 * Same pattern with the method name written inline; it must be public and take no arguments,
	 * otherwise NoSuchMethodException reaches the caller.
	 */
	public static Method getmGetJMSMessageID(final Object obj) throws NoSuchMethodException{
		if(mGetJMSMessageID == null || !mGetJMSMessageID.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass().getMethod("getJMSMessageID", 
					TibcoReflectionCache.EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mGetJMSMessageID = m;
		}
		return mGetJMSMessageID;
	}
	
	
	/**
	 * Returns the handle for callers to invoke; the name comes from KConstants.KM_WORKFLOW_GETNAME
	 * and the method must take no arguments.
	 */
	public static Method getMworkflowGetName(final Object obj) throws NoSuchMethodException{
		if(mWorkflowGetName == null || !mWorkflowGetName.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_WORKFLOW_GETNAME, 
					EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mWorkflowGetName = m;
		}
		return mWorkflowGetName;
	}
	
	/**
	 * Same declaring-class cache check as the getters above; the method must be public and take no
	 * arguments.
	 */
	public static Method getMTaskGetName(final Object obj) throws NoSuchMethodException{
		if(mTaskGetName == null || !mTaskGetName.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_TASK_GETNAME, 
					EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mTaskGetName = m;
		}
		return mTaskGetName;
	}
	
	/**
	 * Lookup failures propagate as NoSuchMethodException rather than leaving the slot null.
	 */
	public static Method getMTaskGetWorkflow(final Object obj) throws NoSuchMethodException{
		if(mTaskGetWorkflow == null || !mTaskGetWorkflow.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_TASK_GETWORKFLOW, 
					EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mTaskGetWorkflow = m;
		}
		return mTaskGetWorkflow;
	}
	
	/**
	 * getDeclaredField only searches obj's own class, so a field inherited from a superclass is
	 * not found here and the exception propagates.
	 */
	public static Field getFCallCustomProcessActivityProcessName(
			final Object obj) throws NoSuchFieldException {
		if(fCallCustomProcessActivityProcessName == null || 
				!fCallCustomProcessActivityProcessName.getDeclaringClass().equals(obj.getClass()))
		{
			Field f = obj.getClass().getDeclaredField(
					KConstants.KF_CALLCUSTOMPROCESSACTIVITY_PROCESSNAME);
			f.setAccessible(true);
			fCallCustomProcessActivityProcessName = f;
		}
		return fCallCustomProcessActivityProcessName;
	}
	
	/**
	 * The four slots below serve the dynamic process-name chain: procNameXPath field,
	 * getCurrentAttributes method, runner field, then runner.runString.
	 */
	private static Field fCallProcessActivityProcNameXPathField = null;
	private static Field fCallProcessActivityRunnerField = null;
	private static Method mCallProcessActivityGetCurrentAttributes = null;
	private static Method mCallProcessActivityRunString = null;
	
	/**
	 * Reads the declared procNameXPath field of obj and casts it to String; a non-String value
	 * raises ClassCastException. The debug flag is read once so each call makes all its logging
	 * decisions from one value.
	 */
	private final static String getFCallProcessActivityProcessNameXpathFieldValue(
		final Object obj) throws NoSuchFieldException,
		IllegalAccessException {
		final boolean isDebugEnabled = sLogger.isDebugEnabled();
		if(fCallProcessActivityProcNameXPathField == null || 
				!fCallProcessActivityProcNameXPathField.getDeclaringClass().equals(obj.getClass()))
		{
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Getting the procNameXPath field... " );
			}
			Field f = obj.getClass().getDeclaredField(
					"procNameXPath");
			f.setAccessible(true);
			fCallProcessActivityProcNameXPathField = f;
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Got the procNameXPath field: " + fCallProcessActivityProcNameXPathField);
			}
			
		}
		else {
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" procNameXPath field is already present: " + fCallProcessActivityProcNameXPathField);
			}
		}
		if (isDebugEnabled)
		{
			sLogger.debug(THREAD_NAME+ Thread.currentThread() +" getting procNameXPath field value ...");
		}
		// Field.get on the accessible handle; obj must be of the class that declares the field, or
		// get throws IllegalArgumentException.
		String procNameXPathVal = (String)fCallProcessActivityProcNameXPathField.get(obj);
		if (isDebugEnabled)
		{
			sLogger.debug(THREAD_NAME+ Thread.currentThread() +" got procNameXPath field value as: " + procNameXPathVal);
		}
		return procNameXPathVal;
	}
	/**
	 * Invokes the zero-argument getCurrentAttributes declared by processContext's own class and
	 * returns its result unchanged; the method must be declared there, not only inherited.
	 * Exceptions thrown inside it arrive wrapped in InvocationTargetException.
	 */
	public final static Object invokeCallProcessActivityGetCurrentAttributesMethod(
		final Object processContext) throws IllegalAccessException,
		NoSuchMethodException, InvocationTargetException {
		final boolean isDebugEnabled = sLogger.isDebugEnabled();
		if(mCallProcessActivityGetCurrentAttributes == null || 
				!mCallProcessActivityGetCurrentAttributes.getDeclaringClass().equals(processContext.getClass()))
		{
			
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Getting the getCurrentAttributes method ... " );
			}
			Method m = processContext.getClass().getDeclaredMethod("getCurrentAttributes", 
					EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mCallProcessActivityGetCurrentAttributes = m;
			
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Got the getCurrentAttributes method: " + mCallProcessActivityGetCurrentAttributes);
			}
			
		}
		else {
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" getCurrentAttributes method is already present");
			}
		}
		if (isDebugEnabled)
		{
			sLogger.debug(THREAD_NAME+ Thread.currentThread() +" invoking the getCurrentAttributes method ... ");
		}
		Object currAttsObj = mCallProcessActivityGetCurrentAttributes.invoke(processContext, EMPTY_OBJECT_ARRAY);
		if (isDebugEnabled)
		{
			sLogger.debug(THREAD_NAME+ Thread.currentThread() +" result of invoking the getCurrentAttributes method: currAttsObj: " + currAttsObj);
		}
		return currAttsObj;
	}
	/**
	 * Reads the declared runner field of obj without casting; the result is the target for
	 * invokeCallProcessActivityRunStringMethod.
	 */
	private final static Object getFCallProcessActivityRunnerFieldValue(
		final Object obj) throws NoSuchFieldException,
		IllegalAccessException {
		final boolean isDebugEnabled = sLogger.isDebugEnabled();
		if(fCallProcessActivityRunnerField == null || 
				!fCallProcessActivityRunnerField.getDeclaringClass().equals(obj.getClass()))
		{
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Getting the runner field... " );
			}
			Field f = obj.getClass().getDeclaredField(
					"runner");
			f.setAccessible(true);
			fCallProcessActivityRunnerField = f;
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Got the runner field: " + fCallProcessActivityRunnerField);
			}
			
		}
		else {
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" runner field is already present: " + fCallProcessActivityRunnerField);
			}
		}
		if (isDebugEnabled)
		{
			sLogger.debug(THREAD_NAME+ Thread.currentThread() +" getting runner field value ...");
		}
		Object runnerObject = fCallProcessActivityRunnerField.get(obj);
		if (isDebugEnabled)
		{
			sLogger.debug(THREAD_NAME+ Thread.currentThread() +" got runner field value as: " + runnerObject);
		}
		return runnerObject;
	}
	/**
	 * runString is looked up with exactly currAttsObj's runtime class as its one parameter type,
	 * because getDeclaredMethod matches parameter types exactly and does not accept a supertype.
	 * currAttsObj must therefore be non-null. The cache check only compares the runner's class.
	 */
	public final static Object invokeCallProcessActivityRunStringMethod(
		final Object runnerObject, final Object currAttsObj) throws IllegalAccessException,
		NoSuchMethodException, InvocationTargetException {
		final boolean isDebugEnabled = sLogger.isDebugEnabled();
		if(mCallProcessActivityRunString == null  || 
				!mCallProcessActivityRunString.getDeclaringClass().equals(runnerObject.getClass()))
		{
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Getting the runner.runString method ... " );
			}
			Method m = runnerObject.getClass().getDeclaredMethod(
					"runString", 
					currAttsObj.getClass());
			m.setAccessible(true);
			mCallProcessActivityRunString = m;
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Got the runner.runString method: " + mCallProcessActivityRunString);
			}
		}
		else {
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" runner.runString method is already there: " + mCallProcessActivityRunString);
			}
		}
		if (isDebugEnabled)
		{
			sLogger.debug(THREAD_NAME+ Thread.currentThread() +" invoking the runner.runString(job.getCurrentAttributes()) ... ");
		}
		// The returned object is whatever runString produced;
		// resolveProcessNameDynamicOverrideProperty casts it to String.
		Object strObj = mCallProcessActivityRunString.invoke(runnerObject, currAttsObj);
		if (isDebugEnabled)
		{
			sLogger.debug(THREAD_NAME+ Thread.currentThread() +" result of invoking the runner.runString(job.getCurrentAttributes()): " + strObj);
		}
		return strObj;
	}
	/**
	 * Returns null and "" unchanged. Otherwise, when s starts with charsToRemove, exactly one
	 * leading character is dropped by substring(1); the one caller passes "/", a single character.
	 * Example: "/Proc/A" becomes "Proc/A", and "//A" becomes "/A".
	 */
	private final static String removeCharsFromStart(final String s, final String charsToRemove) {
		final String name;
		if ((s == null) || (s.length() < 1))
		{
			name = s;
		}
		else if (s.startsWith(charsToRemove))
		{
			name = s.substring(1);
		}
		else
		{
			name = s;
		}
		return name;
	}
	/**
	 * Order matters: the procNameXPath field decides whether anything dynamic is done. Only when
	 * it is non-blank are the current attributes taken from processContext, the runner read from
	 * obj, and runString(attributes) called. Its String result loses a leading "/". A null or
	 * whitespace-only XPath value yields null without touching processContext.
	 */
	public final static String resolveProcessNameDynamicOverrideProperty(
		final Object obj, final Object processContext) throws NoSuchFieldException,
		IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		final boolean isDebugEnabled = sLogger.isDebugEnabled();
		final String procNameXPathVal = getFCallProcessActivityProcessNameXpathFieldValue(obj);
		final String processName;
		// trim() makes a value such as "  " count as not specified, so no runner call is made for
		// whitespace alone.
		if ((procNameXPathVal != null) && (procNameXPathVal.trim().length() > 0))
		{
			sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Dynamic Override Property is specified");
			Object currAttsObj = invokeCallProcessActivityGetCurrentAttributesMethod(processContext);
			Object runnerObject = getFCallProcessActivityRunnerFieldValue(obj);
			Object strObj = invokeCallProcessActivityRunStringMethod(runnerObject, currAttsObj);
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Dynamic Process Name resolved: before removeCharsFromStart ->: " + strObj);
			}
			// A non-String runString result causes ClassCastException here; a null result passes
			// through removeCharsFromStart as null.
			processName = removeCharsFromStart((String)strObj, "/"); 
			if (sLogger.isDebugEnabled())
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Dynamic Process Name resolved: after removeCharsFromStart ->: " + processName);
			}
		}
		else
		{
			if (isDebugEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Dynamic Override Property is not specified");
			}
			processName = null;
		}
		return processName;
	}
	
	/**
	 * Reads the stored name from the field named by KConstants.KF_CALLPROCESSACTIVITY_PROCESSNAME,
	 * declared by obj's own class. It is used by getFCallProcessActivityProcessName when no
	 * dynamic name results.
	 */
	public static String getFCallProcessActivityProcessNameFieldValue(
		final Object obj) throws NoSuchFieldException,
		IllegalAccessException {
		final boolean isDbgEnabled = sLogger.isDebugEnabled();
		if(fCallProcessActivityProcessName == null || 
				!fCallProcessActivityProcessName.getDeclaringClass().equals(obj.getClass()))
		{
			
			if (isDbgEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Getting the F_CallProcessActivity_processName field... " );
			}
			Field f = obj.getClass().getDeclaredField(
					KConstants.KF_CALLPROCESSACTIVITY_PROCESSNAME);
			f.setAccessible(true);
			fCallProcessActivityProcessName = f;
			if (isDbgEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" Getting the F_CallProcessActivity_processName field...: " + fCallProcessActivityProcessName);
			}
		}
		else
		{
			if (isDbgEnabled)
			{
				sLogger.debug(THREAD_NAME+ Thread.currentThread() +" F_CallProcessActivity_processName field is already present: " + fCallProcessActivityProcessName);
			}
		}
		String processName = (String) fCallProcessActivityProcessName.get(obj);
		if (isDbgEnabled)
		{
			sLogger.debug(THREAD_NAME+ Thread.currentThread() +" static process name: " + processName);
		}
		return processName;
	}
	
	/**
	 * The dynamic name wins when non-empty; null or "" falls back to the stored field. Example: a
	 * dynamic result of "/Sub" gives "Sub". A result of exactly "/" becomes "" and so falls back
	 * to the stored name.
	 */
	public static String getFCallProcessActivityProcessName(
		final Object obj, final Object processContext) throws NoSuchFieldException,
		IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		final String name = resolveProcessNameDynamicOverrideProperty(obj,  processContext);
		final String processName;
		if ((name != null) && (name.length() > 0))
		{
			processName = name;
		}
		else
		{
			processName = getFCallProcessActivityProcessNameFieldValue(obj);
		}
		return processName;
	}
	
	/**
	 * Fills its slot only while it is null, so the method comes from the first object's class and
	 * is reused for every later object. Later objects must be instances of that declaring class,
	 * or invoke throws IllegalArgumentException.
	 */
	private static Method mGetCurrentTrack = null;
	public  static Object getMGetCurrentTrack(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mGetCurrentTrack == null)
		{
			// getDeclaredMethod requires that first object's own class to declare getCurrentTrack;
			// an inherited one is not found.
			Method m = obj.getClass().getDeclaredMethod("getCurrentTrack",EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mGetCurrentTrack = m;
		}
		return mGetCurrentTrack.invoke(obj, EMPTY_OBJECT_ARRAY);
		
	}
	
	/**
	 * Same once-only cache as getMGetCurrentTrack, but with getMethod, so a public inherited
	 * getFullTaskName is accepted.
	 */
	private static Method mGetFullTaskName = null;
	public  static Object getMGetFullTaskName(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mGetFullTaskName == null)
		{
			Method m = obj.getClass().getMethod("getFullTaskName",EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mGetFullTaskName = m;
		}
		return mGetFullTaskName.invoke(obj, EMPTY_OBJECT_ARRAY);
		
	}
	
	/**
	 * Tries the name as a field declared by obj's class first, then as a public field anywhere up
	 * the chain. If both fail, the second NoSuchFieldException reaches the caller. Returns the
	 * field's value rather than the handle.
	 */
	private static Field fDefaultSoapApplicationHeaderSoaplet = null;
	public static Object getFDefaultSoapApplicationHeaderSoaplet(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		if(fDefaultSoapApplicationHeaderSoaplet == null || 
				!fDefaultSoapApplicationHeaderSoaplet.getDeclaringClass().equals(obj.getClass()))
		{
			 Class clazz = obj.getClass();
			 Field f;
			 try {
				 f= clazz.getDeclaredField(KConstants.KF_DEFAULTSOAPAPPLICATION_HEADERSOAPLET);
			 }
			 catch (NoSuchFieldException e) {
				 f= clazz.getField(KConstants.KF_DEFAULTSOAPAPPLICATION_HEADERSOAPLET);
			 }
			 f.setAccessible(true);
			 fDefaultSoapApplicationHeaderSoaplet = f;
		}
		return fDefaultSoapApplicationHeaderSoaplet.get(obj);
	}
	/**
	 * Same declared-then-public lookup as the header field getter, for the name in
	 * KConstants.KF_XDATAADAPTERSOAPLET_ISOAPSERVICECONFIG; returns the field value.
	 */
	private static Field fXDataAdapterSoapletISoapServiceConfig = null;
	public static Object  getFXDataAdapterSoapletISoapServiceConfig(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		if(fXDataAdapterSoapletISoapServiceConfig == null || 
				!fXDataAdapterSoapletISoapServiceConfig.getDeclaringClass().equals(obj.getClass()))
		{
			 Class clazz = obj.getClass();
			 Field f;
			 try {
				 f= clazz.getDeclaredField(KConstants.KF_XDATAADAPTERSOAPLET_ISOAPSERVICECONFIG);
			 }
			 catch (NoSuchFieldException e) {
				 f= clazz.getField(KConstants.KF_XDATAADAPTERSOAPLET_ISOAPSERVICECONFIG);
			 }
			 f.setAccessible(true);
			 fXDataAdapterSoapletISoapServiceConfig = f;
			 
		}
		return fXDataAdapterSoapletISoapServiceConfig.get(obj);
	}
	
	/**
	 * Looks up a public zero-argument method, caches it under the declaring-class check and
	 * returns the result of invoking it on obj.
	 */
	private static Method mSoapServiceConfigGetConcreteWsdlNamespace = null;
	public static  Object getMSoapServiceConfigGetConcreteWsdlNamespace(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mSoapServiceConfigGetConcreteWsdlNamespace == null|| 
				!mSoapServiceConfigGetConcreteWsdlNamespace.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_SOAPSERVICECONFIG_GETCONCRETEWSDLNAMESPACE,EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mSoapServiceConfigGetConcreteWsdlNamespace = m;
		}
		return mSoapServiceConfigGetConcreteWsdlNamespace.invoke(obj, EMPTY_OBJECT_ARRAY);
		
	}
	
	/**
	 * Declared-then-public lookup; when the field comes from getField and is inherited, its
	 * declaring class differs from obj's class and the lookup repeats on the next call.
	 */
	private static Field fSoapServiceConfigAdapterEndpointName = null;
	public static Object  getFSoapServiceConfigAdapterEndpointName(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		if(fSoapServiceConfigAdapterEndpointName == null|| 
				!fSoapServiceConfigAdapterEndpointName.getDeclaringClass().equals(obj.getClass()))
		{
			 Class clazz = obj.getClass();
			 Field f;
			 try {
				 f= clazz.getDeclaredField(KConstants.KF_SOAPSERVICECONFIGADAPTER_ENDPOINTNAME);
			 }
			 catch (NoSuchFieldException e) {
				 f= clazz.getField(KConstants.KF_SOAPSERVICECONFIGADAPTER_ENDPOINTNAME);
			 }
			 f.setAccessible(true);
			 fSoapServiceConfigAdapterEndpointName = f;
			 
		}
		return fSoapServiceConfigAdapterEndpointName.get(obj);
	}
	
	/**
	 * Invokes a public zero-argument method named by KConstants.KM_EXPANDEDNAME_GETNAMESPACEURI
	 * and returns its result.
	 */
	private static Method mExpandedNameGetNamespaceURI = null;
	public static  Object getMExpandedNameGetNamespaceURI(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mExpandedNameGetNamespaceURI == null|| 
				!mExpandedNameGetNamespaceURI.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_EXPANDEDNAME_GETNAMESPACEURI,EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mExpandedNameGetNamespaceURI = m;
		}
		return mExpandedNameGetNamespaceURI.invoke(obj, EMPTY_OBJECT_ARRAY);
		
	}
	
	
	/**
	 * Once-only cache: the method found on the first object's class is reused for all later
	 * objects, which must be instances of its declaring class.
	 */
	private static Method mSoapMessageGetTransportContext = null;
	public static  Object getMSoapMessageGetTransportContext(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mSoapMessageGetTransportContext == null)
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_SOAPMESSAGE_GETTRANSPORTCONTEXT,EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mSoapMessageGetTransportContext = m;
		}
		return mSoapMessageGetTransportContext.invoke(obj, EMPTY_OBJECT_ARRAY);
		
	}
	
	/**
	 * Same once-only cache and invoke as getMSoapMessageGetTransportContext, for the name in
	 * KConstants.KM_TRANSPORTCONTEXT_GETTRANSPORTURI.
	 */
	private static Method mTransportContextGetTransportUri = null;
	public static  Object getMTransportContextGetTransportUri(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mTransportContextGetTransportUri == null)
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_TRANSPORTCONTEXT_GETTRANSPORTURI,EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mTransportContextGetTransportUri = m;
		}
		return mTransportContextGetTransportUri.invoke(obj, EMPTY_OBJECT_ARRAY);
		
	}
	/**
	 * Declared-then-public field lookup like the header getter, for the name in
	 * KConstants.KF_DEFAULTSOAPAPPLICATION_BODYSOAPLET; returns the value.
	 */
	private static Field fDefaultSoapApplicationBodySoaplet = null;
	public static Object getFDefaultSoapApplicationBodySoaplet(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		if(fDefaultSoapApplicationBodySoaplet == null || 
				!fDefaultSoapApplicationBodySoaplet.getDeclaringClass().equals(obj.getClass()))
		{
			 Class clazz = obj.getClass();
			 Field f;
			 try {
				 f= clazz.getDeclaredField(KConstants.KF_DEFAULTSOAPAPPLICATION_BODYSOAPLET);
			 }
			 catch (NoSuchFieldException e) {
				 f= clazz.getField(KConstants.KF_DEFAULTSOAPAPPLICATION_BODYSOAPLET);
			 }
			 f.setAccessible(true);
			 fDefaultSoapApplicationBodySoaplet = f;
		}
		return fDefaultSoapApplicationBodySoaplet.get(obj);
	}
	/**
	 * Same declared-then-public lookup, returning the value of the field named by
	 * KConstants.KF_XDATAADAPTERSOAPLET_OPERATIONNAME.
	 */
	private static Field fXDataAdapterSoapletOperationName = null;
	public static Object  getFXDataAdapterSoapletOperationName(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		if(fXDataAdapterSoapletOperationName == null || 
				!fXDataAdapterSoapletOperationName.getDeclaringClass().equals(obj.getClass()))
		{
			 Class clazz = obj.getClass();
			 Field f;
			 try {
				 f= clazz.getDeclaredField(KConstants.KF_XDATAADAPTERSOAPLET_OPERATIONNAME);
			 }
			 catch (NoSuchFieldException e) {
				 f= clazz.getField(KConstants.KF_XDATAADAPTERSOAPLET_OPERATIONNAME);
			 }
			 f.setAccessible(true);
			 fXDataAdapterSoapletOperationName = f;
		}
		return fXDataAdapterSoapletOperationName.get(obj);
	}
	
	/**
	 * Same declared-then-public lookup; a name absent in both forms throws NoSuchFieldException to
	 * the caller.
	 */
	private static Field fSoapSendReceiveActivityRequestor = null;
	public static Object  getFSoapSendReceiveActivityRequestor(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		if(fSoapSendReceiveActivityRequestor == null || 
				!fSoapSendReceiveActivityRequestor.getDeclaringClass().equals(obj.getClass()))
		{
			 Class clazz = obj.getClass();
			 Field f;
			 try {
				 f= clazz.getDeclaredField(KConstants.KF_SOAPSENDRECEIVEACTIVITY_REQUESTOR);
			 }
			 catch (NoSuchFieldException e) {
				 f= clazz.getField(KConstants.KF_SOAPSENDRECEIVEACTIVITY_REQUESTOR);
			 }
			 f.setAccessible(true);
			 fSoapSendReceiveActivityRequestor = f;
		}
		return fSoapSendReceiveActivityRequestor.get(obj);
	}
	
	
	/**
	 * Walks from obj's class up through superclasses and takes the first class that declares the
	 * field, so private fields of ancestors are found too. If no class declares it, nothing is
	 * cached and null is returned instead of throwing.
	 */
	private static Field fSoapRequestorISoapServiceConfig = null;
	public static Object  getFSoapRequestorISoapServiceConfig(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		if(fSoapRequestorISoapServiceConfig == null || 
				!fSoapRequestorISoapServiceConfig.getDeclaringClass().equals(obj.getClass()))
		{
			 Class clazz = obj.getClass();
			 while(clazz != null)
			 {
				 try {
					Field f= clazz.getDeclaredField(KConstants.KF_SOAPREQUESTOR_ISOAPSERVICECONFIG);
					f.setAccessible(true);
					fSoapRequestorISoapServiceConfig = f;
					break;
				}
				 catch (NoSuchFieldException e) {
					// Moving to the superclass after each miss ends the loop once Object's
					// superclass, null, is reached.
					clazz = clazz.getSuperclass();
				}
			 }
		}
		return fSoapRequestorISoapServiceConfig==null?null:fSoapRequestorISoapServiceConfig.get(obj);
	}
	/**
	 * Same superclass walk, returning null when the field is absent everywhere. A field found on a
	 * superclass fails the declaring-class check, so the walk repeats on each call.
	 */
	private static Field fSoapCommonConfigWsdlNamespace = null;
	public static Object getFSoapCommonConfigWsdlNamespace(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		if(fSoapCommonConfigWsdlNamespace == null || 
				!fSoapCommonConfigWsdlNamespace.getDeclaringClass().equals(obj.getClass()))
		{
			 Class clazz = obj.getClass();
			 while(clazz != null)
			 {
				 try {
					Field f= clazz.getDeclaredField(KConstants.KF_SOAPCOMMONCONFIG_WSDLNAMESPACE);
					f.setAccessible(true);
					fSoapCommonConfigWsdlNamespace = f;
					break;
				}
				 catch (NoSuchFieldException e) {
					clazz = clazz.getSuperclass();
				}
			 }
		}
		return fSoapCommonConfigWsdlNamespace==null?null:fSoapCommonConfigWsdlNamespace.get(obj);
	}
	/**
	 * Superclass walk like the two above, but cached once from the first object with no
	 * declaring-class check, and null returned when nothing matches.
	 */
	private static Field fSoapRequestorSoapEngineConfig = null;
	public  static Object  getFSoapRequestorSoapEngineConfig(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		if(fSoapRequestorSoapEngineConfig == null)
		{
			 Class clazz = obj.getClass();
			 while(clazz != null)
			 {
				 try {
					 Field f= clazz.getDeclaredField(KConstants.KF_SOAPREQUESTOR_SOAPENGINECONFIG);
					 f.setAccessible(true);
					 fSoapRequestorSoapEngineConfig = f;
					 break;
				}
				 catch (NoSuchFieldException e) {
					clazz = clazz.getSuperclass();
				}
			 }
		}
		return fSoapRequestorSoapEngineConfig == null?null:fSoapRequestorSoapEngineConfig.get(obj) ;
	}
	private static Field fSoapEngineConfigUrlToServiceConfigListMap = null;
	/**
	 * Cached from the first obj's class only. That class must declare the field or inherit it as
	 * a public field.
	 */
	public static Object  getFSoapEngineConfigUrlToServiceConfigListMap(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		// Only a null slot triggers lookup; after that the same handle is used for any obj.
		if(fSoapEngineConfigUrlToServiceConfigListMap == null)
		{
			 Class clazz = obj.getClass();
			 Field f;
			 try {
				 f= clazz.getDeclaredField(KConstants.KF_SOAPENGINECONFIG_URLTOSERVICECONFIGLISTMAP);
			 }
			 catch (NoSuchFieldException e) {
				 f= clazz.getField(KConstants.KF_SOAPENGINECONFIG_URLTOSERVICECONFIGLISTMAP);
			 }
			 f.setAccessible(true);
			 fSoapEngineConfigUrlToServiceConfigListMap = f;
		}
		return fSoapEngineConfigUrlToServiceConfigListMap.get(obj);
	}
	/**
	 * Once-only cache using declared-then-public lookup. When the slot is already filled, a null
	 * obj returns null instead of failing. When it is empty, obj must be non-null because its
	 * class is needed.
	 */
	private static Field fSoapHttpRequestorSoapEndpointConfig = null;
	public static Object getFSoapHttpRequestorSoapEndpointConfig(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		Object localObj = null;
		if(fSoapHttpRequestorSoapEndpointConfig == null )
		{
			 Class clazz = obj.getClass();
			 Field f;
			 try {
				 f= clazz.getDeclaredField(KConstants.KF_SOAPHTTPREQUESTOR_SOAPENDPOINTCONFIG);
			 }
			 catch (NoSuchFieldException e) {
				 f= clazz.getField(KConstants.KF_SOAPHTTPREQUESTOR_SOAPENDPOINTCONFIG);
			 }
			 if(f !=null)
				 f.setAccessible(true);
			 fSoapHttpRequestorSoapEndpointConfig = f;
		}
		if(obj!=null && fSoapHttpRequestorSoapEndpointConfig != null)
			localObj = fSoapHttpRequestorSoapEndpointConfig.get(obj);
		return localObj;
	}
	/**
	 * Tries the candidate list in KConstants.KF_SOAPENDPOINTCONFIGURATION_KSTRING as declared
	 * fields, then as public fields. No exception escapes the lookup: a total miss leaves the slot
	 * null, returns null and is retried on the next call.
	 */
	private static Field fSoapEndpointConfigurationKString = null;
	public  static Object getFSoapEndpointConfigurationkString(Object obj) throws IllegalAccessException
	{
		if(fSoapEndpointConfigurationKString == null )
		{
			 Class clazz = obj.getClass();
			 fSoapEndpointConfigurationKString = getFieldReflection(KConstants.KF_SOAPENDPOINTCONFIGURATION_KSTRING, clazz, true);
			 if(fSoapEndpointConfigurationKString == null)
			 fSoapEndpointConfigurationKString = getFieldReflection(KConstants.KF_SOAPENDPOINTCONFIGURATION_KSTRING, clazz, false);
			 if(fSoapEndpointConfigurationKString !=null)
				 fSoapEndpointConfigurationKString.setAccessible(true);
		}
		return fSoapEndpointConfigurationKString==null?null:fSoapEndpointConfigurationKString.get(obj);
	}
	private static Field fSoapRequestorOperationName = null;
	/**
	 * Superclass walk under the declaring-class check; returns null when no class in the chain
	 * declares the field.
	 */
	public  static Object getFSoapRequestorOperationName(Object obj) throws NoSuchFieldException, IllegalAccessException
	{
		if(fSoapRequestorOperationName == null || 
				!fSoapRequestorOperationName.getDeclaringClass().equals(obj.getClass()))
		{
			 Class clazz = obj.getClass();
			 while(clazz != null)
			 {
				 try {
					 Field f= clazz.getDeclaredField(KConstants.KF_SOAPREQUESTOR_OPERATIONNAME);
					 f.setAccessible(true);
					 fSoapRequestorOperationName = f;
					break;
				}
				 catch (NoSuchFieldException e) {
					clazz = clazz.getSuperclass();
				}
			 } 
		}
		return fSoapRequestorOperationName==null?null:fSoapRequestorOperationName.get(obj);
	}
	
	private static Field fDefaultXDataSoapletFinisherISoapServiceConfig = null;
	/**
	 * Same two-pass candidate search as getFSoapEndpointConfigurationkString: declared fields
	 * first, then public ones. Null is returned when nothing matches.
	 */
	public static Object getFDefaultXDataSoapletFinisherISoapServiceConfig(Object obj) throws IllegalAccessException
	{
		if(fDefaultXDataSoapletFinisherISoapServiceConfig == null)
		{
			 Class clazz = obj.getClass();
			 fDefaultXDataSoapletFinisherISoapServiceConfig= getFieldReflection(KConstants.KF_DEFAULTXDATASOAPLETFINISHER_ISOAPSERVICECONFIG ,
					 clazz, true);
			 if(fDefaultXDataSoapletFinisherISoapServiceConfig == null)
			 fDefaultXDataSoapletFinisherISoapServiceConfig= getFieldReflection(KConstants.KF_DEFAULTXDATASOAPLETFINISHER_ISOAPSERVICECONFIG ,
					 clazz, false);
			 if(fDefaultXDataSoapletFinisherISoapServiceConfig !=null)
				 fDefaultXDataSoapletFinisherISoapServiceConfig.setAccessible(true);
		}
		return fDefaultXDataSoapletFinisherISoapServiceConfig==null?null:fDefaultXDataSoapletFinisherISoapServiceConfig.get(obj);
	}
	private static Method mTransportContextGetUrl = null;
	/**
	 * Once-only cache; invokes a public zero-argument method named by
	 * KConstants.KM_TRANSPORTCONTEXT_GETURL and returns its result.
	 */
	public static Object getMTransportContextGetUrl(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mTransportContextGetUrl == null)
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_TRANSPORTCONTEXT_GETURL ,EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mTransportContextGetUrl = m;
		}
		return mTransportContextGetUrl.invoke(obj, EMPTY_OBJECT_ARRAY);
	}
	private static Field fDefaultXDataSoapletFinisherSoapMessage = null;
	/**
	 * Two-pass candidate search, declared then public, cached once. It returns the field value or
	 * null when no candidate exists.
	 */
	public static Object getFDefaultXDataSoapletFinisherSoapMessage(Object obj) throws IllegalAccessException
	{
		if(fDefaultXDataSoapletFinisherSoapMessage == null)
		{
			 Class clazz = obj.getClass();
			 fDefaultXDataSoapletFinisherSoapMessage= getFieldReflection(KConstants.KF_DEFAULTXDATASOAPLETFINISHER_SOAPMESSAGE , 
					 clazz , true);
			 if(fDefaultXDataSoapletFinisherSoapMessage == null)
			 fDefaultXDataSoapletFinisherSoapMessage= getFieldReflection(KConstants.KF_DEFAULTXDATASOAPLETFINISHER_SOAPMESSAGE , 
					 clazz, false);
			 if(fDefaultXDataSoapletFinisherSoapMessage !=null)
				 fDefaultXDataSoapletFinisherSoapMessage.setAccessible(true);
		}
		return fDefaultXDataSoapletFinisherSoapMessage==null?null:fDefaultXDataSoapletFinisherSoapMessage.get(obj);
	}
	private static Field fDefaultXDataSoapletFinisherOperationContext = null;
	/**
	 * Same two-pass search and once-only cache for the names in
	 * KConstants.KF_DEFAULTXDATASOAPLETFINISHER_OPERATIONCONTEXT.
	 */
	public static Object getFDefaultXDataSoapletFinisherOperationContext(Object obj) throws IllegalAccessException
	{
		if(fDefaultXDataSoapletFinisherOperationContext == null)
		{
			 Class clazz = obj.getClass();
			 fDefaultXDataSoapletFinisherOperationContext= getFieldReflection(KConstants.KF_DEFAULTXDATASOAPLETFINISHER_OPERATIONCONTEXT , 
					 clazz, true);
			 if(fDefaultXDataSoapletFinisherOperationContext == null)
			 fDefaultXDataSoapletFinisherOperationContext= getFieldReflection(KConstants.KF_DEFAULTXDATASOAPLETFINISHER_OPERATIONCONTEXT , 
					 clazz, false);
			 if(fDefaultXDataSoapletFinisherOperationContext !=null)
				 fDefaultXDataSoapletFinisherOperationContext.setAccessible(true);
		}
		return fDefaultXDataSoapletFinisherOperationContext==null?null:fDefaultXDataSoapletFinisherOperationContext.get(obj);
	}
	private static Method mOperationContextGetOperationName = null;
	/**
	 * Once-only cache; later objects must be instances of the class that declares the first-found
	 * method.
	 */
	public static Object getMOperationContextGetOperationName(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mOperationContextGetOperationName == null)
		{
			Method m = obj.getClass().getMethod(KConstants.KM_OPERATIONCONTEXT_GETOPERATIONNAME, EMPTY_CLASS_ARRAY)	;
			m.setAccessible(true);
			mOperationContextGetOperationName = m;
		}
		return mOperationContextGetOperationName.invoke(obj, EMPTY_OBJECT_ARRAY);
	}
	private static Method mGetData = null;
	/**
	 * Once-only cache of a public zero-argument getData, invoked on obj and its result returned.
	 */
	public static Object getMgetData(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mGetData == null)
		{
			Method m = obj.getClass().getMethod("getData", EMPTY_CLASS_ARRAY)	;
			m.setAccessible(true);
			mGetData = m;
		}
		return mGetData.invoke(obj, EMPTY_OBJECT_ARRAY);
	}
	private static Method mSoapMessageGetSoapHeaderBlocks = null;
	/**
	 * Returns the Method handle rather than invoking it; the caller supplies the target and
	 * arguments.
	 */
	public static Method getMSoapMessageGetSoapHeaderBlocks(Object obj) throws NoSuchMethodException
	{
		if(mSoapMessageGetSoapHeaderBlocks == null|| 
				!mSoapMessageGetSoapHeaderBlocks.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_SOAPMESSAGE_GETSOAPHEADERBLOCKS ,EMPTY_CLASS_ARRAY)	;
			m.setAccessible(true);
			mSoapMessageGetSoapHeaderBlocks = m;
		}
		return mSoapMessageGetSoapHeaderBlocks;
	}
	private static Method mXinXmlElementGetElement = null;
	/**
	 * Invokes under the declaring-class check; an inherited public method causes a fresh lookup on
	 * each call.
	 */
	public static Object getMXinXmlElementGetElement(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mXinXmlElementGetElement == null|| 
				!mXinXmlElementGetElement.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_XINXMLELEMENT_GETELEMENT ,EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mXinXmlElementGetElement = m;
		}
		return mXinXmlElementGetElement.invoke(obj, EMPTY_OBJECT_ARRAY);
	}
	private static Method mXiNodeGetName = null;
	/**
	 * Once-only cache; the method found on the first object serves every later call.
	 */
	public static Object getMXiNodeGetName(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mXiNodeGetName == null)
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_XINODE_GETNAME ,EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mXiNodeGetName = m;
		}
		return mXiNodeGetName.invoke(obj, EMPTY_OBJECT_ARRAY);
	}
	private static Method mExpandedNameGetLocalName = null;
	/**
	 * Once-only cache for the name in KConstants.M_EXPANDEDNAME_GETLOCALNAME; returns the
	 * invocation result.
	 */
	public static Object getMExpandedNameGetLocalName(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mExpandedNameGetLocalName == null)
		{
			Method m = obj.getClass().getMethod(
					KConstants.M_EXPANDEDNAME_GETLOCALNAME ,EMPTY_CLASS_ARRAY)	;
			m.setAccessible(true);
			mExpandedNameGetLocalName = m;
		}
		return mExpandedNameGetLocalName.invoke(obj, EMPTY_OBJECT_ARRAY);
	}
	private static Method mAttributeGetStringValue = null;
	/**
	 * Returns the handle, not a value; the method must be public and take no arguments.
	 */
	public static Method getMAttributeGetStringValue(Object obj) throws NoSuchMethodException
	{
		if(mAttributeGetStringValue == null || !mAttributeGetStringValue.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass()
			.getMethod(KConstants.M_ATTRIBUTE_GETSTRINGTVALUE ,EMPTY_CLASS_ARRAY)	;
			m.setAccessible(true);
			mAttributeGetStringValue = m;
		}
		return mAttributeGetStringValue;
	}
	private static Method mXiNodeGetAttribute = null;
	/**
	 * parameterTypes matter only when a lookup happens. While the cached method's declaring class
	 * matches obj's class, a later call reuses it whatever types are passed. args must then fit
	 * that cached method's parameters.
	 */
	public static Object getMXiNodeGetAttribute
	(Object obj, Class[]parameterTypes ,Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mXiNodeGetAttribute == null || !mXiNodeGetAttribute.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass()
			.getMethod(KConstants.KM_XINODE_GETATTRIBUTE , parameterTypes)	;
			m.setAccessible(true);
			mXiNodeGetAttribute = m;
		}
		return mXiNodeGetAttribute.invoke(obj, args);
	}
	private static Method mMessageContextGetSoapMessage = null;
	/**
	 * Invokes a public zero-argument method named by KConstants.M_MESSAGECONTEXT_GETSOAPMESSAGE
	 * under the declaring-class check.
	 */
	public static Object getMMessageContextGetSoapMessage(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mMessageContextGetSoapMessage == null ||
				!mMessageContextGetSoapMessage.getDeclaringClass().equals(obj.getClass()) )
		{
			Method m = obj.getClass().getMethod(
					KConstants.M_MESSAGECONTEXT_GETSOAPMESSAGE ,EMPTY_CLASS_ARRAY)	;
			m.setAccessible(true);
			mMessageContextGetSoapMessage = m;
		}
		return mMessageContextGetSoapMessage.invoke(obj, EMPTY_OBJECT_ARRAY);
	}
	
	private static Method mXinXmlElementGetXmlCursor = null;
	/**
	 * Same declaring-class cache and zero-argument invoke, for
	 * KConstants.M_XINXMLELEMENT_GETXMLCURSOR.
	 */
	public static Object getMXinXmlElementGetXmlCursor(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mXinXmlElementGetXmlCursor == null || !mXinXmlElementGetXmlCursor.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass().getMethod(
					KConstants.M_XINXMLELEMENT_GETXMLCURSOR ,EMPTY_CLASS_ARRAY)	;
			m.setAccessible(true);
			mXinXmlElementGetXmlCursor = m;
		}
		return mXinXmlElementGetXmlCursor.invoke(obj, EMPTY_OBJECT_ARRAY);
	}
	
	private static Method mXmlCursorCreateElement = null;
	/**
	 * As in getMXiNodeGetAttribute, the parameter types are consulted only on lookup, and args are
	 * passed straight to invoke.
	 */
	public static Object getMXmlCursorCreateElement
	(Object obj, Class[]parameterTypes ,Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mXmlCursorCreateElement == null || !mXmlCursorCreateElement.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass()
			.getMethod(KConstants.M_XMLCURSOR_CREATEELEMENT , parameterTypes)	;
			m.setAccessible(true);
			mXmlCursorCreateElement = m;
		}
		return mXmlCursorCreateElement.invoke(obj, args);
	}
	
	private static Method mXmlCursorSetAttributeStringValue = null;
	/**
	 * Looks up the KConstants.M_XMLCURSOR_SETATTRIBUTESTRINGVALUE method with the given types and
	 * invokes it with args; the invocation result is returned.
	 */
	public static Object getMXmlCursorSetAttributeStringValue
	(Object obj, Class[]parameterTypes ,Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mXmlCursorSetAttributeStringValue == null || !mXmlCursorSetAttributeStringValue.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass()
			.getMethod(KConstants.M_XMLCURSOR_SETATTRIBUTESTRINGVALUE , parameterTypes);
			m.setAccessible(true);
			mXmlCursorSetAttributeStringValue = m;
		}
		return mXmlCursorSetAttributeStringValue.invoke(obj, args);
	}
	
	private static Method mAddRequestHeader = null;
	/**
	 * Looks up public addRequestHeader with the given parameter types and invokes it with args
	 * under the declaring-class check.
	 */
	public static Object getMAddRequestHeader
	(Object obj, Class[]parameterTypes ,Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mAddRequestHeader == null || !mAddRequestHeader.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass()
			.getMethod("addRequestHeader" , parameterTypes)	;
			m.setAccessible(true);
			mAddRequestHeader = m;
		}
		return mAddRequestHeader.invoke(obj, args);
	}
	
	private static Method mGetHeader = null;
	/**
	 * Same as getMAddRequestHeader for a public getHeader method; the invocation result is
	 * returned as Object.
	 */
	public static Object getMGetHeader
	(Object obj, Class[]parameterTypes ,Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mGetHeader == null || !mGetHeader.getDeclaringClass().equals(obj.getClass()))
		{
			Method m = obj.getClass()
			.getMethod("getHeader" , parameterTypes)	;
			m.setAccessible(true);
			mGetHeader = m;
		}
		return mGetHeader.invoke(obj, args);
	}
	
	private static Method mGetObjectProperty = null;
	/**
	 * Looks up getStringProperty with the given types and fills the slot only once, so that first
	 * method serves every later obj and types.
	 */
	public static Object getMGetObjectProperty
	(Object obj, Class[]parameterTypes ,Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mGetObjectProperty == null )
		{
			Method m = obj.getClass()
			.getMethod("getStringProperty" , parameterTypes)	;
			m.setAccessible(true);
			mGetObjectProperty = m;
		}
		return mGetObjectProperty.invoke(obj, args);
	}
	
	private static Method mSetObjectProperty = null;
	/**
	 * Once-only cache of setStringProperty with the given parameter types; the invocation result,
	 * if any, is returned.
	 */
	public static Object getMSetObjectProperty
	(Object obj, Class[]parameterTypes ,Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mSetObjectProperty == null)
		{
			Method m = obj.getClass()
			.getMethod("setStringProperty" , parameterTypes)	;
			m.setAccessible(true);
			mSetObjectProperty = m;
		}
		return mSetObjectProperty.invoke(obj, args);
	}
	
	
	private static Method mActivityGetConfigParms = null;
	/**
	 * Once-only cache of a public zero-argument method named by
	 * KConstants.KM_ACTIVITY_GETCONFIGPARMS; returns its result.
	 */
	public static Object getMActivityGetConfigParms(Object obj) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mActivityGetConfigParms == null)
		{
			Method m = obj.getClass().getMethod(
					KConstants.KM_ACTIVITY_GETCONFIGPARMS ,EMPTY_CLASS_ARRAY);
			m.setAccessible(true);
			mActivityGetConfigParms = m;
		}
		return mActivityGetConfigParms.invoke(obj, EMPTY_OBJECT_ARRAY);
	}
	
	private static Method mXiChildGetString = null;
	/**
	 * Uses getDeclaredMethod, so the first object's own class must declare the method. The handle
	 * is cached once and the given parameterTypes are ignored on later calls.
	 */
	public static Object getMXiChildGetString
	(Object obj, Class[]parameterTypes ,Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		if(mXiChildGetString == null)
		{
			Method m = obj.getClass()
			.getDeclaredMethod(KConstants.KM_XICHILD_GETSTRING , parameterTypes)	;
			m.setAccessible(true);
			mXiChildGetString = m;
		}
		return mXiChildGetString.invoke(obj, args);
	}
}
