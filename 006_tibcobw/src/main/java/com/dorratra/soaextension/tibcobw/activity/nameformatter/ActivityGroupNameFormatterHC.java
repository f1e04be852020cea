/*
 * Builds readable names and cache keys for the start and end points of traced activity groups in a
 * process engine. It gets its inputs by reading private state from the probed group object through
 * reflection. INameFormatter_format fills the {groupaction} and {processgroupaction} placeholders
 * through two *Naming helpers. Each helper first looks for a value cached in the InvocationData.
 * Otherwise it derives one from the probe class name plus the group's start flag, lock kind, loop
 * type or transaction type, and getKey derives the same values to build a blame key. Reflected
 * classes, fields and methods live in static fields that are filled lazily and shared by every
 * instance, so the first group object seen fixes which declaring class each cached field is
 * resolved from.
 */
package com.dorratra.soaextension.tibcobw.activity.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActivityGroupNameFormatterHC
implements ICacheableBlameKeyNameFormatter
{
	private static Class getClsXiChild() {
		return clsXiChild;
	}

	private static void setClsXiChild(Class clsXiChild)
	{
		ActivityGroupNameFormatterHC.clsXiChild = clsXiChild;
	}

	private static Class getClsExpName()
	{
		return clsExpName;
	}

	private static void setClsExpName(Class clsExpName)
	{
		ActivityGroupNameFormatterHC.clsExpName = clsExpName;
	}

	private static Class getClsProcMdlSch()
	{
		return clsProcMdlSch;
	}

	private static void setClsProcMdlSch(Class clsProcMdlSch)
	{
		ActivityGroupNameFormatterHC.clsProcMdlSch = clsProcMdlSch;
	}

	private static Class getClsXiNode()
	{
		return clsXiNode;
	}

	private static void setClsXiNode(Class clsXiNode)
	{
		ActivityGroupNameFormatterHC.clsXiNode = clsXiNode;
	}

	private static Field getfFldIsStart()
	{
		return fFldIsStart;
	}

	private static void setfFldIsStart(Field fFldIsStart)
	{
		ActivityGroupNameFormatterHC.fFldIsStart = fFldIsStart;
	}

	private static Field getfFldIsMultiple()
	{
		return fFldIsMultiple;
	}

	private static void setfFldIsMultiple(Field fFldIsMultiple)
	{
		ActivityGroupNameFormatterHC.fFldIsMultiple = fFldIsMultiple;
	}

	/**
	 * These are lazily filled reflection caches shared by all instances. Each is set on first need
	 * and never cleared, so later calls keep using the first resolved members. Only the two Field
	 * caches are volatile; the class caches are plain statics written without synchronization, so
	 * concurrent first calls may each resolve and store them.
	 */
	private static Class clsXiChild = null;
	private static Class clsExpName = null;
	private static Class clsProcMdlSch = null;
	private static Class clsXiNode = null;
	private static volatile Field fFldIsStart = null;
	private static volatile Field fFldIsMultiple = null;
	private static final String XI_CHILD_CLASSNAME = "com.tibco.xml.datamodel.helpers.XiChild";
	private static final String EXP_NAME_CLASSNAME = "com.tibco.xml.data.primitive.ExpandedName";
	private static final String PROCMODE_LCLASSNAME = "com.tibco.pe.load.ProcessModelSchema";
	private static final String XINODE_CLASSNAME = "com.tibco.xml.datamodel.XiNode";
	private static final String JTA_TRANSACTION = "JTATransaction";
	private static final String XA_TRANSACTION = "XATransaction";
	private static final String JDBC_TRANSACTION = "JDBCTransaction";
	private static final String JMS_TRANSACTION = "JMSTransaction";
	private static final String ERROR_LOOP = "errorLoop";
	private static final String REPEAT = "repeat";
	private static final String KSTR_WHILE = "while";
	private static final String INPUT_LOOP = "inputLoop";
	private static final String PICK_FIRST_GROUP = "pickFirstGroup";
	private static final String IF_THEN_ELSE = "ifThenElse";

	/**
	 * The agent argument is not kept; all state lives in the static caches.
	 */
	public ActivityGroupNameFormatterHC(IAgent agent)
	{}

	/**
	 * Reports whether a critical-section group uses a shared lock. The field named by
	 * KConstants.KF_CRITICALSECTIONGROUP_CRITICALSECTIONLOCK is resolved on the concrete class of
	 * the first object passed and reused afterwards. The result is true only when the field value
	 * is non-null and its toString contains "sharedLock", so a null lock counts as a single group.
	 */
	private boolean isMultiple(Object objCriticalSectionGroup)
	throws NoSuchFieldException, IllegalAccessException
	{
		if (getfFldIsMultiple() == null) {
			Field fldIsMultiple = objCriticalSectionGroup.getClass()
					.getDeclaredField(KConstants.KF_CRITICALSECTIONGROUP_CRITICALSECTIONLOCK);
			fldIsMultiple.setAccessible(true);
			setfFldIsMultiple(fldIsMultiple);
		}

		Object objIsMultiple = fFldIsMultiple.get(objCriticalSectionGroup);

		if ((objIsMultiple != null) && (objIsMultiple.toString().indexOf("sharedLock") != -1)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns "Start" or "End" for probe classes whose name contains "ProcessGroup", and null for
	 * every other probe. The start flag is read before the class check, so the reflection runs for
	 * every probe. Any exception is logged at debug level and yields null, which
	 * getProcessGroupActionNaming turns into the unknown marker.
	 */
	public String getProcessGroupAction(InvocationData data)
	{
		String name = null;
		String probedClass = data.getProbeInformation().getProbeIdentification().getProbeClassName();

		Object objGroup = data.getInvocationObject();
		try
		{
			boolean isStart = isStartOfGroup(objGroup);

			if (probedClass.contains("ProcessGroup")) {
				if (isStart) {
					name = "Start";
				} else {
					name = "End";
				}
			}
		}
		catch (Exception e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled()) {
				TibcoBWUtils.getLogger().debug(e.getMessage());
			}
		}

		return name;
	}

	private String getProbedClass(InvocationData data) {
		return data.getProbeInformation().getProbeIdentification().getProbeClassName();
	}

	/**
	 * The three class-name checks are independent ifs, so a probe class that matches several
	 * substrings gets the result of the last match. The name starts as the empty string, so "" is
	 * returned when nothing matches. On a reflection failure "Unknown" is appended to whatever was
	 * built so far; for example "" becomes "Unknown".
	 */
	public String getGroupAction(InvocationData data, boolean isDebugEnabled)
	{
		String name = "";
		String probedClass = getProbedClass(data);
		Object objGroup = data.getInvocationObject();
		try
		{
			boolean isStart = isStartOfGroup(objGroup);

			if (probedClass.contains("CriticalSectionGroup"))
				name = criticalSectionGroupName(objGroup, isStart);
			if (probedClass.contains("LoopGroup"))
				name = loopGroupName(objGroup, isStart, name);
			if (probedClass.contains("TransactionGroup")) {
				name = transactionGroupName(objGroup, isStart);
			}
			if (isDebugEnabled)
				TibcoBWUtils.getLogger().debug("ActionGroup: " + name);
		}
		catch (Exception e)
		{
			name = name + "Unknown";
			TibcoBWUtils.getLogger().debug(e);
		}
		return name;
	}

	/**
	 * Maps getTransactionType's code to a label and appends the boundary. For example, a
	 * configured "XATransaction" gives code 2 and, at the group start, "XA Transaction|Start". An
	 * unrecognised or missing type gives code 0, which becomes "Unknown Transaction Group|End" at
	 * the group end.
	 */
	private String transactionGroupName(Object objGroup, boolean isStart)
	throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException
	{
		String name = null;
		int transactionType = getTransactionType(objGroup);
		switch (transactionType) {
		case 0:
			name = "Unknown Transaction Group|";
			break;
		case 1:
			name = "JTA User Transaction|";
			break;
		case 2:
			name = "XA Transaction|";
			break;
		case 3:
			name = "JMS Transaction|";
			break;
		case 4:
			name = "JDBC Transaction|";
			break;
		default:
			name = "Transaction|";
		}
		if (isStart)
			name = name + "Start";
		else {
			name = name + "End";
		}
		return name;
	}

	/**
	 * Follows the same pattern for loop groups: a "while" group yields code 5 and
	 * "While_true|Start" at its start. A code without a case keeps the incoming name as the
	 * prefix.
	 */
	private String loopGroupName(Object objGroup, boolean isStart, String name)
	throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException
	{
		int loopType = getloopType(objGroup);
		switch (loopType) {
		case 0:
			name = "None|";
			break;
		case 2:
			name = "Repeat_onError_until_True|";
			break;
		case 3:
			name = "iterate|";
			break;
		case 4:
			name = "Repeat_until_True|";
			break;
		case 5:
			name = "While_true|";
			break;
		case 6:
			name = "Pick_First|";
			break;
		case 7:
			name = "IfElse|";
			break;
		default:
			break;
		}

		if (isStart)
			name = name + "Start";
		else {
			name = name + "End";
		}
		return name;
	}

	/**
	 * A shared lock gives "Critical Section|Multiple Group|" and any other lock gives "Single
	 * Group". The group start then maps to "lock" and the end to "unlock".
	 */
	private String criticalSectionGroupName(Object objGroup, boolean isStart)
	throws NoSuchFieldException, IllegalAccessException
	{
		String name;
		if (isMultiple(objGroup))
			name = "Critical Section|Multiple Group|";
		else {
			name = "Critical Section|Single Group|";
		}
		if (isStart)
			name = name + "lock";
		else {
			name = name + "unlock";
		}
		return name;
	}

	private static Field getFldtGrpType()
	{
		return fldtGrpType;
	}

	private static void setFldtGrpType(Field fldtGrpType)
	{
		ActivityGroupNameFormatterHC.fldtGrpType = fldtGrpType;
	}

	private static Method getMthdGetString()
	{
		return mthdGetString;
	}

	private static void setMthdGetString(Method mthdGetString)
	{
		ActivityGroupNameFormatterHC.mthdGetString = mthdGetString;
	}

	private static Field fldtGrpType = null;
	private static Method mthdGetString = null;

	/**
	 * On first use, loads the four schema classes through the current thread's context class
	 * loader. loadClass throws ClassNotFoundException rather than returning null, so a missing
	 * class is passed up to the caller. The configured string is then matched exactly and
	 * case-sensitively against the four transaction names, giving 1 to 4. It returns 0 for null or
	 * any other value.
	 */
	private int getTransactionType(Object objTransacGroup)
	throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException
	{
		String tranType = null;

		ClassLoader classloader = Thread.currentThread().getContextClassLoader();

		if (getClsXiChild() == null) {
			setClsXiChild(classloader.loadClass("com.tibco.xml.datamodel.helpers.XiChild"));
		}
		if (getClsExpName() == null) {
			setClsExpName(classloader.loadClass("com.tibco.xml.data.primitive.ExpandedName"));
		}
		if (getClsProcMdlSch() == null) {
			setClsProcMdlSch(classloader.loadClass("com.tibco.pe.load.ProcessModelSchema"));
		}
		if (getClsXiNode() == null) {
			setClsXiNode(classloader.loadClass("com.tibco.xml.datamodel.XiNode"));
		}

		if ((clsXiChild != null) && (clsExpName != null) && (clsProcMdlSch != null)) {
			tranType = readTransactionType(objTransacGroup);
		}
		if (tranType != null)
		{
			if ("JTATransaction".equals(tranType))
				return 1;
			if ("XATransaction".equals(tranType))
				return 2;
			if ("JMSTransaction".equals(tranType))
				return 3;
			if ("JDBCTransaction".equals(tranType)) {
				return 4;
			}
		}
		return 0;
	}

	/**
	 * Fetches the activity's configuration node through TibcoReflectionCache. It then reads the
	 * key object from the static field named by KConstants.KF_PROCESSMODELSCHEMA_TRANSACTION_TYPE
	 * on the schema class. Finally it invokes the static XiChild getString method with (node, key)
	 * to get the transaction type text. If either input is null, the result stays null, which
	 * getTransactionType maps to 0.
	 */
	private String readTransactionType(Object objTransacGroup) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException
	{
		String tranType = null;
		Object objConfigPara = TibcoReflectionCache.getMActivityGetConfigParms(objTransacGroup);
		if (getFldtGrpType() == null) {
			setFldtGrpType(clsProcMdlSch.getDeclaredField(KConstants.KF_PROCESSMODELSCHEMA_TRANSACTION_TYPE));
			fldtGrpType.setAccessible(true);
		}
		// The key is held in a static field, so get receives null instead of an instance.
		Object objTGrpType = fldtGrpType.get(null);
		Object objTranType = null;
		if ((objTGrpType != null) && (objConfigPara != null)) {
			setMthdGetString(clsXiChild.getDeclaredMethod(KConstants.KM_XICHILD_GETSTRING, new Class[] { clsXiNode, clsExpName }));
			getMthdGetString().setAccessible(true);
			objTranType = mthdGetString.invoke(null, new Object[] { objConfigPara, objTGrpType });
			if (objTranType != null)
				tranType = (String)objTranType;
		}
		return tranType;
	}

	private static Field fldGrpType = null;

	private static Field getFldGrpType()
	{
		return fldGrpType;
	}

	private static void setFldGrpType(Field fldGrpType)
	{
		ActivityGroupNameFormatterHC.fldGrpType = fldGrpType;
	}

	/**
	 * Mirrors getTransactionType for loop groups, with the same lazy class loading followed by
	 * exact string matching. For example, "inputLoop" gives 3 and "pickFirstGroup" gives 6, while
	 * null or unknown text gives 0. The code feeds both loopGroupName and the key built in getKey.
	 */
	private int getloopType(Object objLoopGroup)
	throws NoSuchFieldException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException
	{
		ClassLoader classloader = Thread.currentThread().getContextClassLoader();
		String loopType = null;
		if (clsXiChild == null) {
			setClsXiChild(classloader.loadClass("com.tibco.xml.datamodel.helpers.XiChild"));
		}
		if (clsExpName == null) {
			setClsExpName(classloader.loadClass("com.tibco.xml.data.primitive.ExpandedName"));
		}
		if (clsProcMdlSch == null) {
			setClsProcMdlSch(classloader.loadClass("com.tibco.pe.load.ProcessModelSchema"));
		}
		if (clsXiNode == null) {
			setClsXiNode(classloader.loadClass("com.tibco.xml.datamodel.XiNode"));
		}

		if ((clsXiChild != null) && (clsExpName != null) && (clsProcMdlSch != null)) {
			loopType = readLoopType(objLoopGroup);
		}

		if (loopType == null) {
			return 0;
		}
		if ("errorLoop".equals(loopType))
			return 2;
		if ("repeat".equals(loopType))
			return 4;
		if ("while".equals(loopType))
			return 5;
		if ("inputLoop".equals(loopType))
			return 3;
		if ("pickFirstGroup".equals(loopType))
			return 6;
		if ("ifThenElse".equals(loopType)) {
			return 7;
		}

		return 0;
	}

	/**
	 * This mirrors readTransactionType but reads the group type field. The Method is looked up
	 * on every call and is not cached.
	 */
	private String readLoopType(Object objLoopGroup) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException
	{
		String loopType = null;
		Object objConfigPara = TibcoReflectionCache.getMActivityGetConfigParms(objLoopGroup);

		if (getFldGrpType() == null) {
			setFldGrpType(clsProcMdlSch.getDeclaredField(KConstants.KF_PROCESSMODELSCHEMA_GROUP_TYPE));
			fldGrpType.setAccessible(true);
		}
		// As in readTransactionType, the key is read from a static field, so the object argument
		// is ignored.
		Object objGrpType = fldGrpType.get(null);
		Object objLoopType = null;
		if ((objGrpType != null) && (objConfigPara != null)) {
			Method mthdGetStr = clsXiChild.getDeclaredMethod(KConstants.KM_XICHILD_GETSTRING, new Class[] { clsXiNode, clsExpName });
			mthdGetStr.setAccessible(true);
			objLoopType = mthdGetStr.invoke(null, new Object[] { objConfigPara, objGrpType });
		}

		if (objLoopType != null) {
			loopType = (String)objLoopType;
		}

		return loopType;
	}

	/**
	 * Reads the start-of-group flag from the field named by
	 * KConstants.KF_ACTIVITYGROUP_STARTOFGROUP. That field is declared on the direct superclass of
	 * the group object and is resolved from the first object's class only. Later group objects
	 * must therefore be instances of that superclass, or Field.get throws
	 * IllegalArgumentException. A null value counts as the end of a group.
	 */
	private boolean isStartOfGroup(Object objectGroup)
	throws IllegalAccessException, NoSuchFieldException
	{
		boolean isStart = false;
		if (getfFldIsStart() == null) {
			Field fldIsStart = objectGroup.getClass().getSuperclass()
					.getDeclaredField(KConstants.KF_ACTIVITYGROUP_STARTOFGROUP);
			fldIsStart.setAccessible(true);
			setfFldIsStart(fldIsStart);
		}
		Object objIsStart = fFldIsStart.get(objectGroup);
		if (objIsStart != null) {
			isStart = ((Boolean)objIsStart).booleanValue();
		}
		return isStart;
	}

	/**
	 * Caches the process-group action in the InvocationData under its key, so later formatting of
	 * the same invocation can skip reflection. A missing value or the "UnknownFlowAction" marker
	 * triggers a fresh lookup. A null lookup returns the marker without storing it, so the next
	 * call retries. A cached value is passed through formatToBeResourceSafe again on each call
	 * before being stored back.
	 */
	private String getProcessGroupActionNaming(InvocationData data, boolean isDebugEnabled) {
		String groupProcessActionName = null;
		groupProcessActionName = (String)data.get("com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey");

		if ((groupProcessActionName == null) || (groupProcessActionName.equals("UnknownFlowAction")))
		{
			groupProcessActionName = getProcessGroupAction(data);

			if (groupProcessActionName == null) {
				return "UnknownFlowAction";
			}

		}

		groupProcessActionName = TibcoBWUtils.formatToBeResourceSafe(groupProcessActionName);

		if (isDebugEnabled)
			TibcoBWUtils.getLogger().debug("Found ProcessActionGroup Name: " + groupProcessActionName);
		data.put("com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey", groupProcessActionName);

		return groupProcessActionName;
	}

	/**
	 * Uses the same caching scheme as getProcessGroupActionNaming, with its own key and the
	 * "UnknownGroupAction" marker. An empty name from getGroupAction is formatted and stored
	 * rather than replaced by the marker.
	 */
	private String getGroupActionNaming(InvocationData data, boolean isDebugEnabled) {
		String groupActionName = null;
		groupActionName = (String)data.get("com.dorratra.soaextension.tibcobw.GroupActionNameKey");

		if ((groupActionName == null) || (groupActionName.equals("UnknownGroupAction")))
		{
			groupActionName = getGroupAction(data, isDebugEnabled);

			if (groupActionName == null) {
				return "UnknownGroupAction";
			}

		}

		groupActionName = TibcoBWUtils.formatToBeResourceSafe(groupActionName);

		if (isDebugEnabled)
			TibcoBWUtils.getLogger().debug("Found ActionGroup Name: " + groupActionName);
		data.put("com.dorratra.soaextension.tibcobw.GroupActionNameKey", groupActionName);

		return groupActionName;
	}

	/**
	 * Replaces each placeholder only when it is present, group action first, so a name without
	 * placeholders comes back unchanged and no reflection runs. For example,
	 * "Groups|{groupaction}" at the start of a single-lock critical section becomes "Groups|"
	 * followed by the resource-safe form of "Critical Section|Single Group|lock". The name must be
	 * non-null because indexOf is called on it directly.
	 */
	public String INameFormatter_format(String name, InvocationData data)
	{
		String groupActionName = null;
		String groupProcessActionName = null;

		boolean debug = TibcoBWUtils.getLogger().isDebugEnabled();

		if (name.indexOf("{groupaction}", 0) >= 0) {
			groupActionName = getGroupActionNaming(data, debug);
			name = StringUtils.replace(name, "{groupaction}", groupActionName);
		}

		if (name.indexOf("{processgroupaction}", 0) >= 0) {
			groupProcessActionName = getProcessGroupActionNaming(data, debug);
			name = StringUtils.replace(name, "{processgroupaction}", groupProcessActionName);
		}

		return name;
	}

	public Object getObjectKey(IModuleFeedbackChannel imodulefeedbackchannel, int i, InvocationData invocationdata)
	{
		return null;
	}

	/**
	 * Builds a blame key array from the format name, the probe class and the start flag. It adds
	 * the lock kind for critical sections, or the numeric loop or transaction code, so boundaries
	 * that format differently get distinct keys. The checks return at the first match, testing
	 * "ProcessGroup" first, unlike getGroupAction where the last match wins. Probe classes that
	 * match none of the four yield null, as do the listed reflection failures, which are logged at
	 * debug level; other runtime exceptions propagate to the caller.
	 */
	public IBlameComponent getKey(IModuleFeedbackChannel imodulefeedbackchannel, String name, InvocationData invocationdata)
	{
		String probeClass = getProbedClass(invocationdata);
		Object objGroup = invocationdata.getInvocationObject();
		try {
			boolean isStart = isStartOfGroup(objGroup);
			if (probeClass.contains("ProcessGroup")) {
				return ABlameComponent.getArrayInstance(new Object[] { 
						name, 
						probeClass, 
						Boolean.valueOf(isStart) });
			}if (probeClass.contains("CriticalSectionGroup")) {
				boolean isMulti = isMultiple(objGroup);
				return ABlameComponent.getArrayInstance(new Object[] { 
						name, 
						probeClass, 
						Boolean.valueOf(isStart), 
						Boolean.valueOf(isMulti) });
			}if (probeClass.contains("LoopGroup")) {
				int groupType = 0;
				groupType = getloopType(objGroup); 
				return ABlameComponent.getArrayInstance(new Object[] { 
						name, 
						probeClass, 
						Boolean.valueOf(isStart), 
						Integer.valueOf(groupType) });
			}if (probeClass.contains("TransactionGroup")) {
				int groupType = 0;
				groupType = getTransactionType(objGroup); 
				return ABlameComponent.getArrayInstance(new Object[] { 
						name, 
						probeClass, 
						Boolean.valueOf(isStart), 
						Integer.valueOf(groupType) });
			}
		} catch (IllegalArgumentException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled())
				TibcoBWUtils.getLogger().debug(new StringBuilder().append("IllegalArgumentException  ").append(e.getMessage()).toString());
		} catch (SecurityException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled())
				TibcoBWUtils.getLogger().debug(new StringBuilder().append("SecurityException ").append(e.getMessage()).toString());
		} catch (IllegalAccessException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled())
				TibcoBWUtils.getLogger().debug(new StringBuilder().append("IllegalAccessException ").append(e.getMessage()).toString());
		} catch (NoSuchFieldException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled())
				TibcoBWUtils.getLogger().debug(new StringBuilder().append("NoSuchFieldException ").append(e.getMessage()).toString());
		} catch (ClassNotFoundException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled())
				TibcoBWUtils.getLogger().debug(new StringBuilder().append("ClassNotFoundException ").append(e.getMessage()).toString());
		} catch (NoSuchMethodException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled())
				TibcoBWUtils.getLogger().debug(new StringBuilder().append("NoSuchMethodException ").append(e.getMessage()).toString());
		} catch (InvocationTargetException e) {
			if (TibcoBWUtils.getLogger().isDebugEnabled())
				TibcoBWUtils.getLogger().debug(new StringBuilder().append("InvocationTargetException ").append(e.getMessage()).toString());
		}
		return null;
	}
}
