/*
 * Fills the {groupaction} and {processgroupaction} placeholders in metric names with a label for
 * the activity group being traced. Each placeholder is resolved by a ...Naming method, which first
 * reuses a value cached in the InvocationData. Otherwise it derives the label by reflection on the
 * invocation object, from the start-of-group flag, a critical-section lock, or a group or
 * transaction type string read from the group's configuration. Reflected classes and fields are
 * cached in static fields on first use. The Field objects come from the first group object seen
 * and are reused for every later object.
 */
package com.dorratra.soaextension.tibcobw.activity.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-name and method-name constants such as kF_ActivityGroup_startOfGroup come from the
 * implemented KConstants interface.
 */
public class ActivityGroupNameFormatter implements INameFormatter, KConstants {

    /**
     * Class handles loaded once through the thread context class loader and shared by
     * getTransactionType and getloopType.
     */
    private static Class clsXiChild = null;

    private static Class clsExpName = null;
    private static Class clsProcMdlSch = null;
    private static Class clsXiNode = null;

    private static volatile Field startOfGroupField = null;
    private static volatile Field criticalSectionLockField = null;
    
    /**
     * Fully qualified names resolved reflectively, so this class compiles without the engine's
     * jars on the classpath.
     */
    private static final String xichildClassName = "com.tibco.xml.datamodel.helpers.XiChild";
    private static final String expNameClassName = "com.tibco.xml.data.primitive.ExpandedName";
    private static final String procmodelClassName = "com.tibco.pe.load.ProcessModelSchema";
    private static final String xinodeClassName = "com.tibco.xml.datamodel.XiNode";


    /**
     * Exact strings compared against the configured transaction type; each maps to a code from 1
     * to 4 in getTransactionType.
     */
    private static final String JTATransaction = "JTATransaction";
    private static final String XATransaction = "XATransaction";
    private static final String JDBCTransaction = "JDBCTransaction";
    private static final String JMSTransaction = "JMSTransaction";

    /**
     * Exact strings compared against the configured group type; each maps to a code in
     * getloopType.
     */
    private static final String errorLoop = "errorLoop";
    private static final String repeat = "repeat";
    private static final String kstrwhile = "while";
    private static final String inputLoop = "inputLoop";
    private static final String pickFirstGroup = "pickFirstGroup";
    private static final String ifThenElse = "ifThenElse";

    /**
     * The agent argument is not kept; all state lives in the static caches.
     */
    public ActivityGroupNameFormatter(IAgent iagent) {

    }

    // ///////////////CRITICAL SECTION SINGLE/MULTIPLE INFORMATION ///////////////////////

    private boolean isMultiple(Object criticalSectionGroup) throws SecurityException, NoSuchFieldException,
            IllegalArgumentException, IllegalAccessException {

        // The lock Field is resolved on the first object's class and reused, so later objects must
        // declare the same field.
        if (criticalSectionLockField == null) {
            Field field = criticalSectionGroup.getClass().getDeclaredField(
                    kF_CriticalSectionGroup_criticalSectionLock);
            field.setAccessible(true);
            criticalSectionLockField = field;
        }

        Object lockValue = criticalSectionLockField.get(criticalSectionGroup);
        // A lock whose toString contains "sharedLock" marks a multiple-group critical section; a
        // null or other lock means single.
        if (lockValue != null && (lockValue.toString().indexOf("sharedLock") != -1)) { return true; }

        return false;
    }

    // ///////////////PROCESS ACTION GROUP ACTION INFORMATION ///////////////////////

    public String getProcessGroupAction(InvocationData data) {

        String name = null;

        String probedClass = data.getProbeInformation().getProbeIdentification().getProbeClassName();

        Object objGroup = data.getInvocationObject();

        try {
            // The start flag is read before the class check, so a reflection failure yields null
            // here even for non-process groups.
            boolean isStart = isStartOfGroup(objGroup);

            // Only probes on a class whose name contains "ProcessGroup" get "Start" or "End";
            // every other probe returns null.
            if (probedClass.contains("ProcessGroup")) {
                if (isStart) {
                    name = "Start";
                } else {
                    name = "End";
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return name;

    }

    // ///////////////ACTION GROUP ACTION INFORMATION ///////////////////////

    public String getGroupAction(InvocationData data, boolean isDebugEnabled) {

        // Starts empty so that a failure before any label is set yields just "Unknown".
        String name = "";

        String probedClass = data.getProbeInformation().getProbeIdentification().getProbeClassName();

        Object objGroup = data.getInvocationObject();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        try {
            // The blocks below are not exclusive; a probe class name containing several of the
            // checked words keeps the label of the last matching block.
            boolean isStart = isStartOfGroup(objGroup);

            /* -----------Check for CriticalSectionGroup--- */

            if (probedClass.contains("CriticalSectionGroup")) {
                // For example, a shared lock at group start produces "Critical Section|Multiple
                // Group|lock".
                if (isMultiple(objGroup)) {
                    name = "Critical Section|Multiple Group|";// Add Lock/Unlock Information also
                } else {
                    name = "Critical Section|Single Group|";// Add Lock/Unlock Information also
                }

                if (isStart) {
                    name += "lock";
                } else {
                    name += "unlock";
                }
            }

            /* -----------Check for LoopGroup--- */

            if (probedClass.contains("LoopGroup")) {

                // For example, a configured group type of "repeat" gives 4, and at group end the
                // label becomes "Repeat_until_True|End".
                int i = getloopType(objGroup, loader);

                switch (i) {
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

                if (isStart) {
                    name += "Start";
                } else {
                    name += "End";
                }
            }

            /* ----------------Check for TransactionGroup-- */

            if (probedClass.contains("TransactionGroup")) {

                name = "Transaction|";

                // For example, "XATransaction" gives 2, producing "XA Transaction|Start" at group
                // start.
                int i = getTransactionType(objGroup, loader);

                switch (i) {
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
                    break;
                }

                if (isStart) {
                    name += "Start";
                } else {
                    name += "End";
                }
            }

            if (isDebugEnabled) {
                TibcoBWUtils.getLogger().debug("ActionGroup: " + name);
            }
        } catch (Exception e) {
            // Appended to whatever was built so far, so a failure in getloopType leaves "" and the
            // label is "Unknown".
            name += "Unknown";
            TibcoBWUtils.getLogger().debug(e);
        }

        return name;
    }

    private static Field transactionTypeField = null;

    private static Method getStringMethod = null;

    private int getTransactionType(Object objTransacGroup, ClassLoader classloader) throws ClassNotFoundException,
            SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, NoSuchFieldException {

        String tran_type = null;

        // loadClass throws ClassNotFoundException when a class is absent, which getGroupAction
        // turns into an "Unknown" label.
        if (clsXiChild == null) {
            clsXiChild = classloader.loadClass(xichildClassName);
        }
        if (clsExpName == null) {
            clsExpName = classloader.loadClass(expNameClassName);
        }
        if (clsProcMdlSch == null) {
            clsProcMdlSch = classloader.loadClass(procmodelClassName);
        }
        if (clsXiNode == null) {
            clsXiNode = classloader.loadClass(xinodeClassName);
        }

        if (clsXiChild != null && clsExpName != null && clsProcMdlSch != null) {

            // The group's configuration node is passed to getString as the XiNode argument.
            Object configParams = TibcoReflectionCache.getM_Activity_getConfigParms(objTransacGroup);

            if (transactionTypeField == null) {
                transactionTypeField = clsProcMdlSch.getDeclaredField(kF_ProcessModelSchema_TRANSACTION_TYPE);
                transactionTypeField.setAccessible(true);
            }

            // The field is static, so it is read with a null receiver; its value is the key passed
            // to getString.
            Object transactionTypeValue = transactionTypeField.get(null);
            Object transactionTypeObj = null;

            if (transactionTypeValue != null && (configParams != null)) {

                // getString is invoked as a static method with a null receiver, looking up the key
                // in the configuration node.
                Method getStringMethod = clsXiChild.getDeclaredMethod(kM_XiChild_getString, clsXiNode, clsExpName);
                getStringMethod.setAccessible(true);
                transactionTypeObj = getStringMethod.invoke(null, configParams, transactionTypeValue);

                if (transactionTypeObj != null) {
                    tran_type = (String) transactionTypeObj;

                }

            }
        }

        // Any other string, or a missing value, falls through to 0, rendered as "Unknown
        // Transaction Group|".
        if (tran_type != null) {
            if (JTATransaction.equals(tran_type)) {
                return 1;
            } else if (XATransaction.equals(tran_type)) {
                return 2;
            } else if (JMSTransaction.equals(tran_type)) {
                return 3;
            } else if (JDBCTransaction.equals(tran_type)) { return 4; }
        }

        return 0;
    }

    private static Field groupTypeField = null;

    private int getloopType(Object objLoopGroup, ClassLoader classloader) throws SecurityException,
            NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException,
            NoSuchMethodException, InvocationTargetException {

        String loop_type = null;

        if (clsXiChild == null) {
            clsXiChild = classloader.loadClass(xichildClassName);
        }
        if (clsExpName == null) {
            clsExpName = classloader.loadClass(expNameClassName);
        }
        if (clsProcMdlSch == null) {
            clsProcMdlSch = classloader.loadClass(procmodelClassName);
        }
        if (clsXiNode == null) {
            clsXiNode = classloader.loadClass(xinodeClassName);
        }

        if (clsXiChild != null && clsExpName != null && clsProcMdlSch != null) {

            Object configParams = TibcoReflectionCache.getM_Activity_getConfigParms(objLoopGroup);

            if (groupTypeField == null) {
                groupTypeField = clsProcMdlSch.getDeclaredField(kF_ProcessModelSchema_GROUP_TYPE);
                groupTypeField.setAccessible(true);
            }

            Object groupTypeValue = groupTypeField.get(null);
            Object loopTypeObj = null;
            // Both the key and the configuration node must be present; otherwise the type stays
            // null and the method returns 0.
            if (groupTypeValue != null && (configParams != null)) {

            	Method getStringMethod = clsXiChild.getDeclaredMethod(kM_XiChild_getString, clsXiNode, clsExpName);
                getStringMethod.setAccessible(true);
                loopTypeObj = getStringMethod.invoke(null, configParams, groupTypeValue);

            }

            if (loopTypeObj != null) {
                loop_type = (String) loopTypeObj;

            }
        }

        // Unmatched strings also return 0, so the label becomes "None|".
        if (loop_type == null) { return 0; }

        if (errorLoop.equals(loop_type)) {
            return 2;
        } else if (repeat.equals(loop_type)) {
            return 4;
        } else if (kstrwhile.equals(loop_type)) {
            return 5;
        } else if (inputLoop.equals(loop_type)) {
            return 3;
        } else if (pickFirstGroup.equals(loop_type)) {
            return 6;
        } else if (ifThenElse.equals(loop_type)) { return 7; }

        return 0;
    }

    private boolean isStartOfGroup(Object objectGroup) throws IllegalArgumentException, IllegalAccessException,
            SecurityException, NoSuchFieldException {

        boolean isstart = false;

        if (startOfGroupField == null) {
            // The start flag is declared on the superclass of the concrete group class, and only
            // one level up is searched.
            Field field = objectGroup.getClass().getSuperclass().getDeclaredField(kF_ActivityGroup_startOfGroup);
            field.setAccessible(true);
            startOfGroupField = field;
        }

        Object startValue = startOfGroupField.get(objectGroup);

        // A null flag is treated as false, so the group counts as ending.
        if (startValue != null) {
            isstart = ((Boolean) startValue).booleanValue();
        }

        if (isstart) { return true; }

        return false;
    }

    // ////////////// NAMING FORMATING ROUTINES /////////////////
    private String getProcessGroupActionNaming(InvocationData data, boolean isDebugEnabled) {

        String _groupProcessActionName = null;

        _groupProcessActionName = (String) data.get("com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey");

        // A missing value or the earlier fallback marker triggers a fresh derivation, so a failed
        // lookup is retried on the next format call.
        if (_groupProcessActionName == null || _groupProcessActionName.equals("UnknownFlowAction")) {

            _groupProcessActionName = getProcessGroupAction(data);

            if (_groupProcessActionName == null) {
                return "UnknownFlowAction";
            }

        }

        // Even a reused cached value passes through formatToBeResourceSafe again before being
        // stored back.
        _groupProcessActionName = TibcoBWUtils.formatToBeResourceSafe(_groupProcessActionName);

        if (isDebugEnabled) {
            TibcoBWUtils.getLogger().debug("Found ProcessActionGroup Name: " + _groupProcessActionName);
        }

        // Cached on the invocation so later formatting of the same invocation skips the
        // reflection.
        data.put("com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey", _groupProcessActionName);

        return _groupProcessActionName;

    }

    private String getGroupActionNaming(InvocationData data, boolean isDebugEnabled) {

        String _groupActionName = null;

        _groupActionName = (String) data.get("com.dorratra.soaextension.tibcobw.GroupActionNameKey");

        // getGroupAction never returns null, so a failed derivation is cached as a label ending in
        // "Unknown" rather than this marker.
        if (_groupActionName == null || _groupActionName.equals("UnknownGroupAction")) {

            _groupActionName = getGroupAction(data, isDebugEnabled);

            if (_groupActionName == null) {
                return "UnknownGroupAction";
            }

        }

        _groupActionName = TibcoBWUtils.formatToBeResourceSafe(_groupActionName);

        if (isDebugEnabled) {
            TibcoBWUtils.getLogger().debug("Found ActionGroup Name: " + _groupActionName);
        }

        data.put("com.dorratra.soaextension.tibcobw.GroupActionNameKey", _groupActionName);

        return _groupActionName;

    }

    public String INameFormatter_format(String name, InvocationData data) {

        String _groupActionName = null;
        String _groupProcessActionName = null;

        boolean isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();

        // Each placeholder is computed only when present, and every occurrence is replaced with
        // the same label.
        if (name.indexOf("{groupaction}", 0) >= 0) {

            _groupActionName = getGroupActionNaming(data, isDebugEnabled);
            name = StringUtils.replace(name, "{groupaction}", _groupActionName);

        }

        // Runs after the group-action substitution, so a group-action label that contained this
        // placeholder text would also be replaced.
        if (name.indexOf("{processgroupaction}", 0) >= 0) {

            _groupProcessActionName = getProcessGroupActionNaming(data, isDebugEnabled);
            name = StringUtils.replace(name, "{processgroupaction}", _groupProcessActionName);

        }

        return name;

    }

    // ////////////// NAMING FORMATING ROUTINES FINISHED /////////////////

}
