/*
 * Turns the {groupaction} and {processgroupaction} placeholders of a trace name format into text
 * labels for the group being entered or left, such as a loop's kind, a transaction's type or a
 * critical section's lock. INameFormatter_format drives the work by passing each placeholder to a
 * naming method. That method first reuses a label cached in the InvocationData and otherwise
 * derives one from the invoked object by reflection. Start versus end comes from a flag read on
 * the target, and the group kind comes from the probe class name. Reflected classes and field
 * handles are looked up once and kept in static fields shared by every instance.
 */
package com.dorratra.soaextension.tibcobw.activity.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.util.KConstants;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.util.TibcoReflectionCache;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Only the agent is held per instance; every reflective handle is static, so the first successful
 * lookup serves all later calls on any instance and thread.
 */
public class ActivityGroupNameFormatterField implements INameFormatter {

    private static Class getClsXiChild() {
        return clsXiChild;
    }

    private static void setClsXiChild(Class clsXiChild) {
        ActivityGroupNameFormatterField.clsXiChild = clsXiChild;
    }

    private static Class getClsExpName() {
        return clsExpName;
    }

    private static void setClsExpName(Class clsExpName) {
        ActivityGroupNameFormatterField.clsExpName = clsExpName;
    }

    private static Class getClsProcMdlSch() {
        return clsProcMdlSch;
    }

    private static void setClsProcMdlSch(Class clsProcMdlSch) {
        ActivityGroupNameFormatterField.clsProcMdlSch = clsProcMdlSch;
    }

    private static Class getClsXiNode() {
        return clsXiNode;
    }

    private static void setClsXiNode(Class clsXiNode) {
        ActivityGroupNameFormatterField.clsXiNode = clsXiNode;
    }

    private static void setfFldIsStart(Field fFldIsStart) {
        ActivityGroupNameFormatterField.fFldIsStart = fFldIsStart;
    }

    private static Field getfFldIsMultiple() {
        return fFldIsMultiple;
    }

    private static void setfFldIsMultiple(Field fFldIsMultiple) {
        ActivityGroupNameFormatterField.fFldIsMultiple = fFldIsMultiple;
    }

    private static void setFldtGrpType(Field fldtGrpType) {
        ActivityGroupNameFormatterField.fldtGrpType = fldtGrpType;
    }

    private static void setMthdGetString(Method mthdGetString) {
        ActivityGroupNameFormatterField.mthdGetString = mthdGetString;
    }

    private static void setFldGrpType(Field fldGrpType) {
        ActivityGroupNameFormatterField.fldGrpType = fldGrpType;
    }
    /**
     * Classes loaded through a calling thread's context class loader on first need; once set they
     * are not replaced, so later calls reuse these classes whatever their own context loader is.
     */
    private static Class clsXiChild = null;
    private static Class clsExpName = null;
    private static Class clsProcMdlSch = null;
    private static Class clsXiNode = null;
    /**
     * Field handles are resolved against the first target seen; a later target without the same
     * field makes Field.get throw IllegalArgumentException, which the callers' catch blocks
     * absorb.
     */
    private static volatile Field fFldIsStart = null;
    private static volatile Field fFldIsMultiple = null;
    /**
     * Handles to static fields of ProcessModelSchema whose values are passed as the second
     * argument to the XiChild getString lookup.
     */
    private static Field fldtGrpType = null;
    private static Method mthdGetString = null;
    private static Field fldGrpType = null;
    private IAgent agent;
    private static final String START = "Start";

    public ActivityGroupNameFormatterField(IAgent agent) {
        this.agent = agent;
    }

    /**
     * Reads the lock field declared directly on the target's own class, not a superclass, so a
     * target of a subclass fails with NoSuchFieldException; a null lock value counts as a single
     * group.
     */
    private boolean isMultiple(Object target) throws NoSuchFieldException, IllegalAccessException {

        if (getfFldIsMultiple() == null) {
            Field lockField = target.getClass().getDeclaredField(KConstants.KF_CRITICALSECTIONGROUP_CRITICALSECTIONLOCK);
            lockField.setAccessible(true);
            setfFldIsMultiple(lockField);
        }
        Object value = fFldIsMultiple.get(target);
        if (value != null) {
            // a shared lock marks a critical section spanning multiple groups
            if (value.toString().indexOf("sharedLock") != -1)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "Start" or "End" only when the probe class name contains "ProcessGroup"; any other
     * probe, or any exception while reading the start flag, yields null.
     */
    public String getProcessGroupAction(InvocationData invocationData) {
        String action = null;
        String probeClassName = invocationData.getProbeInformation().getProbeIdentification().getProbeClassName();
        Object target = invocationData.getInvocationObject();
        try {
            boolean isStart = isStartOfGroup(target);
            if (probeClassName.contains("ProcessGroup")) {
                if (isStart) {
                    action = START;
                } else {
                    action = "End";
                }
            }
        } catch (Exception e) {
            // Failures are only logged at debug level, so a missing start field quietly produces a
            // null action.
            if (TibcoBWUtils.getLogger().isDebugEnabled()) {
                TibcoBWUtils.getLogger().debug(e.getMessage());
            }
        }
        return action;
    }

    /**
     * Builds "<kind>|<phase>" for critical-section, loop and transaction groups. A probe class
     * name that matches none of them leaves the empty string, and when several match, the later
     * check overwrites the earlier result. Example: a LoopGroup whose group type reads "inputLoop"
     * gives "iterate|Start" at its start.
     */
    public String getGroupAction(InvocationData invocationData, boolean debugEnabled) {
        String action = "";
        String probeClassName = invocationData.getProbeInformation().getProbeIdentification().getProbeClassName();
        Object target = invocationData.getInvocationObject();
        // Used only while the TIBCO classes are not yet cached; once they are, this loader plays
        // no part.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The start flag is read before any kind check, so a target lacking that field fails
            // for every probe and ends up as "Unknown".
            boolean isStart = isStartOfGroup(target);
            if (probeClassName.contains("CriticalSectionGroup")) {
                action = checkCriticalSection(target, isStart);
            }
            if (probeClassName.contains("LoopGroup")) {
                int loopType = getLoopType(target, classLoader);
                action = checkLoopGroup(loopType, isStart);
            }
            if (probeClassName.contains("TransactionGroup")) {
                action = checkTransGroup(target, classLoader, isStart);
            }
            if (debugEnabled) {
                agent.IAgent_getModuleFeedback().debug("ActionGroup: " + action);
            }
        } catch (Exception e) {
            // Appends rather than replaces, so a failure after an earlier kind check succeeded
            // yields that label followed by "Unknown"; otherwise the result is just "Unknown".
            action += "Unknown";
            agent.IAgent_getModuleFeedback().debug(e);
        }
        return action;
    }

    /**
     * Maps the transaction code to a prefix and appends the phase; e.g. code 4 at the group's end
     * gives "JDBC Transaction|End", while code 0 (unreadable or unrecognised type) gives "Unknown
     * Transaction Group|".
     */
    private String checkTransGroup(Object target,
            ClassLoader classLoader,
            boolean isStart)
            throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException,
            NoSuchFieldException {
        String action = null;
        int transactionType = getTransactionType(target, classLoader);
        switch (transactionType) {
            case 0:
                action = "Unknown Transaction Group|";
                break;
            case 1:
                action = "JTA User Transaction|";
                break;
            case 2:
                action = "XA Transaction|";
                break;
            case 3:
                action = "JMS Transaction|";
                break;
            case 4:
                action = "JDBC Transaction|";
                break;
            default:
                action = "Transaction|";
                break;
        }
        if (isStart) {
            action += START;
        } else {
            action += "End";
        }
        return action;
    }

    /**
     * Turns a code from getValueOnString into "<name>|Start" or "<name>|End"; code 0, produced for
     * a null or unrecognised type string, becomes "None|", and any unlisted code becomes
     * "undefined|".
     */
    private String checkLoopGroup(int loopType, boolean isStart) {
        String action;
        switch (loopType) {
            case 0:
                action = "None|";
                break;
            case 2:
                action = "Repeat_onError_until_True|";
                break;
            case 3:
                action = "iterate|";
                break;
            case 4:
                action = "Repeat_until_True|";
                break;
            case 5:
                action = "While_true|";
                break;
            case 6:
                action = "Pick_First|";
                break;
            case 7:
                action = "IfElse|";
                break;
            default:
                action = "undefined|";
        }
        if (isStart) {
            action += START;
        } else {
            action += "End";
        }
        return action;
    }

    /**
     * Critical sections use "lock" and "unlock" in place of Start and End; e.g. a multi-group
     * section at its start gives "Critical Section|Multiple Group|lock".
     */
    private String checkCriticalSection(Object target, boolean isStart) throws NoSuchFieldException, IllegalAccessException {
        String action = null;
        if (isMultiple(target)) {
            action = "Critical Section|Multiple Group|";
        } else {
            action = "Critical Section|Single Group|";
        }
        if (isStart) {
            action += "lock";
        } else {
            action += "unlock";
        }
        return action;
    }

    /**
     * Reads the transaction type string from the activity's configuration and maps it to a code
     * from 0 to 4; a null configuration, key or lookup result gives 0.
     */
    private int getTransactionType(Object target,
            ClassLoader classLoader)
            throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException,
            NoSuchFieldException {
        String transType = null;
        // loadClass throws ClassNotFoundException rather than returning null, and that exception
        // propagates up to getGroupAction.
        assignClassVariables(classLoader);
        if ((clsXiChild != null)
                && (clsExpName != null)
                && (clsProcMdlSch != null)) {
            // Configuration parameters are fetched through the shared reflection cache on every
            // call; only the schema field handle is cached here.
            Object configParms = TibcoReflectionCache.getMActivityGetConfigParms(target);
            if (fldtGrpType == null) {
                setFldtGrpType(clsProcMdlSch.getDeclaredField(KConstants.KF_PROCESSMODELSCHEMA_TRANSACTION_TYPE));
                fldtGrpType.setAccessible(true);
            }
            // get(null) reads a static field, so the key is the same for every target; the handle
            // is cached but the value is re-read on each call.
            Object typeValue = fldtGrpType.get(null);
            if ((typeValue != null) && (configParms != null)) {
                transType = getTransType(configParms, typeValue);
            }
        }

        if (transType != null) {
            return checkTranType(transType);
        }
        return 0;
    }

    /**
     * Loads each class only while its slot is empty, so if one load fails, the classes already
     * loaded stay cached and the rest are retried on the next call.
     */
    private void assignClassVariables(ClassLoader classLoader) throws ClassNotFoundException {
        if (getClsXiChild() == null) {
            setClsXiChild(classLoader.loadClass("com.tibco.xml.datamodel.helpers.XiChild"));
        }
        if (getClsExpName() == null) {
            setClsExpName(classLoader.loadClass("com.tibco.xml.data.primitive.ExpandedName"));
        }
        if (getClsProcMdlSch() == null) {
            setClsProcMdlSch(classLoader.loadClass("com.tibco.pe.load.ProcessModelSchema"));
        }
        if (getClsXiNode() == null) {
            setClsXiNode(classLoader.loadClass("com.tibco.xml.datamodel.XiNode"));
        }
    }

    /**
     * Calls XiChild's getString statically with the configuration node and the key, and casts a
     * non-null result to String; the Method is looked up again on every call.
     */
    private String getTransType(Object configParms, Object typeValue) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String transType = null;
        Object result = null;
        Method getStringMethod = clsXiChild.getDeclaredMethod(KConstants.KM_XICHILD_GETSTRING, clsXiNode, clsExpName);
        getStringMethod.setAccessible(true);
        setMthdGetString(getStringMethod);
        result = getStringMethod.invoke(null, configParms, typeValue);
        if (result != null) {
            transType = (String) result;
        }
        return transType;
    }

    /**
     * Only exact, case-sensitive matches count; e.g. "xaTransaction" is not recognised and maps to
     * 0, like any other unknown value.
     */
    private int checkTranType(String value) {
        if ("JTATransaction".equals(value)) {
            return 1;// " JTA";
        }
        if ("XATransaction".equals(value)) {
            return 2;// " XA";
        }
        if ("JMSTransaction".equals(value)) {
            return 3;// " JMS";
        }
        if ("JDBCTransaction".equals(value)) {
            return 4;// " JDBC";
        }
        return 0;
    }

    /**
     * Follows the same reflective path as getTransactionType but with the group-type key, and
     * loads the four classes inline instead of through assignClassVariables. A null at any step
     * leaves loopValue null, which maps to 0.
     */
    private int getLoopType(Object target,
            ClassLoader classLoader)
            throws NoSuchFieldException, IllegalAccessException,
            ClassNotFoundException, NoSuchMethodException,
            InvocationTargetException {
        String loopValue = null;
        if (clsXiChild == null) {
            setClsXiChild(classLoader.loadClass("com.tibco.xml.datamodel.helpers.XiChild"));
        }
        if (clsExpName == null) {
            setClsExpName(classLoader.loadClass("com.tibco.xml.data.primitive.ExpandedName"));
        }
        if (clsProcMdlSch == null) {
            setClsProcMdlSch(classLoader.loadClass("com.tibco.pe.load.ProcessModelSchema"));
        }
        if (clsXiNode == null) {
            setClsXiNode(classLoader.loadClass("com.tibco.xml.datamodel.XiNode"));
        }
        if ((clsXiChild != null)
                && (clsExpName != null)
                && (clsProcMdlSch != null)) {
            Object configParms = TibcoReflectionCache.getMActivityGetConfigParms(target);
            if (fldGrpType == null) {
                setFldGrpType(clsProcMdlSch.getDeclaredField(KConstants.KF_PROCESSMODELSCHEMA_GROUP_TYPE));
                fldGrpType.setAccessible(true);
            }
            Object typeValue = fldGrpType.get(null);
            Object result = null;
            if ((typeValue != null) && (configParms != null)) {
                Method getStringMethod = clsXiChild.getDeclaredMethod(KConstants.KM_XICHILD_GETSTRING, clsXiNode, clsExpName);
                getStringMethod.setAccessible(true);
                result = getStringMethod.invoke(null, configParms, typeValue);
            }
            if (result != null) {
                loopValue = (String) result;
            }
        }
        return getValueOnString(loopValue);
    }

    /**
     * The codes do not follow the order of the checks: "repeat" is 4 and "inputLoop" is 3,
     * matching the cases in checkLoopGroup, and no string yields 1.
     */
    private int getValueOnString(String value) {
        if (value == null) {
            return 0;
        }
        if ("errorLoop".equals(value)) {
            return 2;// "repeat on error";
        }
        if ("repeat".equals(value)) {
            return 4;// "repeat until";
        }
        if ("while".equals(value)) {
            return 5;// "while_true";
        }
        if ("inputLoop".equals(value)) {
            return 3;// "iterate";
        }
        if ("pickFirstGroup".equals(value)) {
            return 6;// "Pick First Group";
        }
        if ("ifThenElse".equals(value)) {
            return 7;// "IfElse";
        }
        return 0;// "Unknown";
    }

    /**
     * Reads the start flag from a field declared on the target's direct superclass; a null value
     * counts as end. The value is cast to Boolean, so a field of another type throws
     * ClassCastException, which the callers catch.
     */
    private boolean isStartOfGroup(Object target) throws NoSuchFieldException, IllegalAccessException {
        boolean isStart = false;
        if (fFldIsStart == null) {
            Field startField = target.getClass().getSuperclass().getDeclaredField(KConstants.KF_ACTIVITYGROUP_STARTOFGROUP);
            startField.setAccessible(true);
            setfFldIsStart(startField);
        }
        Object value = fFldIsStart.get(target);
        if (value != null) {
            isStart = ((Boolean) value).booleanValue();
        }
        return isStart;
    }

    /**
     * Returns the process-group label cached under ProcessGroupActionNameKey. A null from
     * getProcessGroupAction is returned as "UnknownFlowAction" without being stored, and a reused
     * name passes through formatToBeResourceSafe again before it is written back.
     */
    private String getProcessGroupActionNaming(InvocationData invocationData, boolean debugEnabled) {
        String name = null;
        name = (String) invocationData.get("com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey");
        // A missing name or a cached "UnknownFlowAction" triggers a fresh lookup. Any other cached name is reused,
        // and the formatted result is written back under the same key.
        if (((name != null) && (!name.equals("UnknownFlowAction"))) || ((name = getProcessGroupAction(invocationData)) != null)) {
            name = TibcoBWUtils.formatToBeResourceSafe(name);
            if (debugEnabled) {
                agent.IAgent_getModuleFeedback().debug("Found ProcessActionGroup Name: " + name);
            }
            invocationData.put("com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey", name);
            return name;
        } else {
            return "UnknownFlowAction";
        }
    }

    /**
     * An empty label from a probe of no known kind is cached too, and since it is neither null nor
     * "UnknownGroupAction", later calls reuse it as it is.
     */
    private String getGroupActionNaming(InvocationData invocationData, boolean debugEnabled) {
        String name = null;
        name = (String) invocationData.get("com.dorratra.soaextension.tibcobw.GroupActionNameKey");
        // A missing name or a cached "UnknownGroupAction" is computed through getGroupAction. Because
        // getGroupAction never returns null, the recomputed name is always stored back.
        if (((name != null) && (!name.equals("UnknownGroupAction"))) || ((name = getGroupAction(invocationData, debugEnabled)) != null)) {
            name = TibcoBWUtils.formatToBeResourceSafe(name);
            if (debugEnabled) {
                agent.IAgent_getModuleFeedback().debug("Found ActionGroup Name: " + name);
            }
            invocationData.put("com.dorratra.soaextension.tibcobw.GroupActionNameKey", name);
            return name;
        } else {
            return "UnknownGroupAction";
        }

    }

    /**
     * Replaces each placeholder present with its label; a format with neither is returned
     * unchanged, and a null format throws NullPointerException. Example: "Group {groupaction}" for
     * a while loop at its start becomes "Group While_true|Start", subject to any changes
     * formatToBeResourceSafe makes.
     */
    @Override
    public String INameFormatter_format(String format, InvocationData invocationData) {
        String groupAction = null;
        String processGroupAction = null;
        // The debug level is read once, so both naming paths make the same decision within one
        // call.
        boolean debugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
        if (format.indexOf("{groupaction}", 0) >= 0) {
            groupAction = getGroupActionNaming(invocationData, debugEnabled);
            format = StringUtils.replace(format, "{groupaction}", groupAction);
        }

        // Checked against the already substituted text, so a {groupaction} label is in place
        // before this placeholder is searched for.
        if (format.indexOf("{processgroupaction}", 0) >= 0) {
            processGroupAction = getProcessGroupActionNaming(invocationData, debugEnabled);
            format = StringUtils.replace(format, "{processgroupaction}", processGroupAction);
        }
        return format;
    }
}
