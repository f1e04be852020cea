/*
 * Fills the "{groupaction}" and "{processgroupaction}" placeholders in a metric path with a label.
 * The label names the group construct an instrumented activity belongs to and whether the activity
 * is entering or leaving it. INameFormatter_format looks for each placeholder; the naming helpers
 * reuse a name already stored in the InvocationData, or else build one from the invocation object
 * by reflection, make it resource-safe and store it back. Reflective class, field and method
 * handles live in static fields, are resolved on first use and are shared by all instances. The
 * start/end flag comes from a field on the invocation object's superclass, while loop and
 * transaction kinds come from the activity's configuration through XiChild's getString.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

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

public class ActivityGroupNameFormatterField 
implements INameFormatter, KConstants {
	
	/**
	 * Loaded through the calling thread's context class loader on the first call to
	 * getTransactionType or getloopType, then shared by both methods.
	 */
	private static Class clsXiChild = null;
	private static Class ClsExpName = null;
	private static Class ClsProcMdlSch = null;
	private static Class ClsXiNode =null;
	/**
	 * Field handles are resolved from the first object seen and reused for every later object, so
	 * later invocation objects must declare the same field in the same class.
	 */
	private static volatile Field F_fldisstart = null;
	private static volatile Field F_fldisMultiple = null;
	/**
	 * Holds the transaction-type name constant, a static field read with get(null); fldgrp_type
	 * does the same for the group type.
	 */
	private static Field fldtgrp_type = null;
	private static Method mthd_getString = null;
	private static Field fldgrp_type = null;
	
	
	private IAgent agent; 	
	
	public ActivityGroupNameFormatterField(IAgent agent) {
		this.agent=agent;
	}
	
	/*
	 * A critical section whose lock is a shared lock is treated as a multiple group.
	 */
	private boolean isMultiple(Object o) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
	{
		// getDeclaredField sees only the concrete class's own fields, so the lock field must be
		// declared on the invocation object's own class.
		if(F_fldisMultiple == null){
			Field f = o.getClass().getDeclaredField(kF_CriticalSectionGroup_criticalSectionLock);
			f.setAccessible(true);
			F_fldisMultiple = f;
		}
		Object ob = F_fldisMultiple.get(o);
		// A substring test on the lock's toString: any lock whose text contains "sharedLock"
		// counts as multiple, and a null lock counts as single.
		if(ob != null &&(ob.toString().indexOf("sharedLock") != -1) )
			return true;
		else
			return false;
	}
	
	/**
	 * Returns "Start" or "End" only when the probe class name contains "ProcessGroup". Otherwise
	 * it returns null, and it also returns null when reading the start flag throws, because the
	 * catch is empty.
	 */
	public String getProcessGroupAction(InvocationData invocationData) {
		
		String action = null; 
		String probeClassName = invocationData.getProbeInformation()
		.getProbeIdentification()
		.getProbeClassName();
		Object o = invocationData.getInvocationObject();
		try
		{
			boolean isStart = isStartOfGroup(o);
			if(probeClassName.contains("ProcessGroup") )
			{
	            if(isStart ){ action = "Start";}
	            else {action = "End";}
			}
		
			
		} catch(Exception e){}	
		
		return action;

	}
	
	/**
	 * Each of the three class-name checks is independent, and if none matches the result is the
	 * empty string, not null. On an exception, "Unknown" is appended to whatever was built so far:
	 * a failing transaction lookup gives "Transaction|Unknown", and a failing start-flag read
	 * gives just "Unknown".
	 */
	public String getGroupAction(InvocationData invocationData, boolean debugEnabled) {
		
		String action = ""; 
		int trtype, logtype;
		String probeClassName = invocationData.getProbeInformation()
		.getProbeIdentification()
		.getProbeClassName();
		Object o = invocationData.getInvocationObject();
		ClassLoader cls = Thread.currentThread().getContextClassLoader();
		try
		{
			// Read first, so a failure here makes every group kind end up as "Unknown".
			boolean isStart = isStartOfGroup(o);
			if(probeClassName.contains("CriticalSectionGroup") )
			{
				if(isMultiple(o)){
					action = "Critical Section|Multiple Group|";
					}
				else{
					action = "Critical Section|Single Group|";
					}
				// For example, entering a critical section on a shared lock gives "Critical
				// Section|Multiple Group|lock".
				if(isStart) action=action+"lock"; else action=action+"unlock";
			}
			
			if(probeClassName.contains("LoopGroup") )
			{
				// getloopType yields 0 or 2 to 7. For example, "while" gives 5, and on entry the
				// result is "While_true|Start".
				logtype=getloopType(o, cls);
				switch(logtype){
				
				 case 2: action="Repeat_onError_until_True|";
				 		break;
					
				 case 3: action="iterate|";
					break;
						
				 case 4: action="Repeat_until_True|";
		 			break;
				 case 5: action="While_true|";
					break;
				 case 6: action="Pick_First|";
					break;
				 case 7: action="IfElse|";
					break;
				 case 0: action="None|";
					break;

		 		}
							
				if(isStart){action=action+"Start";}
				else{ action=action+"End";}
			}
			
			if(probeClassName.contains("TransactionGroup") )
			{
				// This prefix survives only if getTransactionType throws, because each value 0 to
				// 4 it can return replaces it.
				action = "Transaction|";
				trtype=getTransactionType(o, cls);
				switch(trtype){
				case 1: action = "JTA User Transaction|";
						break;
				case 2: action = "XA Transaction|";
						break;
				case 3: action = "JMS Transaction|";
						break;
				case 4: action = "JDBC Transaction|";
						break;	
				case 0: action = "Unknown Transaction Group|";
						break;
				}
				if(isStart) action=action+ "Start";
				else action=action+ "End";
	
			}
			
			if(debugEnabled ){
				agent.IAgent_getModuleFeedback().debug("ActionGroup: " + action );
			}
		} catch(Exception e)
				{
					action = action + "Unknown";
					agent.IAgent_getModuleFeedback().debug(e);
				}
		return action;
	}

	
	/**
	 * Reads the TRANSACTION_TYPE name constant from ProcessModelSchema and passes it with the
	 * activity's config parameters to the static XiChild.getString. The resulting string is mapped
	 * to a code: for example, "XATransaction" gives 2, which getGroupAction renders as "XA
	 * Transaction|". Null or unrecognised text gives 0.
	 */
	private int getTransactionType(Object o, ClassLoader ctxcls) throws ClassNotFoundException, SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
		
		String TrasactionType = null;
		int type = 0;
		Object o1=null;
		Object configchild = null;
		
		// A class that cannot be found raises ClassNotFoundException, which reaches
		// getGroupAction's catch.
		if(clsXiChild == null) clsXiChild = ctxcls.loadClass("com.tibco.xml.datamodel.helpers.XiChild");
		if(ClsExpName == null) ClsExpName = ctxcls.loadClass("com.tibco.xml.data.primitive.ExpandedName");
		if(ClsProcMdlSch == null) ClsProcMdlSch = ctxcls.loadClass("com.tibco.pe.load.ProcessModelSchema");
		if(ClsXiNode == null) ClsXiNode = ctxcls.loadClass("com.tibco.xml.datamodel.XiNode");
		if(clsXiChild != null && ClsExpName != null && ClsProcMdlSch != null){
			
			configchild = TibcoReflectionCache.getM_Activity_getConfigParms(o);
			
			if(fldtgrp_type == null){
				fldtgrp_type = ClsProcMdlSch.getDeclaredField(kF_ProcessModelSchema_TRANSACTION_TYPE);
				fldtgrp_type.setAccessible(true);
			}
			
			o1 = fldtgrp_type.get(null);
			if(o1!= null && configchild!=null){
				mthd_getString = clsXiChild.getDeclaredMethod(kM_XiChild_getString, ClsXiNode, ClsExpName);
				mthd_getString.setAccessible(true);
				// Null target because getString is invoked as a static method; the arguments are
				// the config node and the name value read above.
				o1 = mthd_getString.invoke(null, configchild, o1);
				if(o1 != null) TrasactionType= (String)o1;
			}
		}
		
		if(TrasactionType != null){
			 if ("JTATransaction".equals(TrasactionType)) type = 1;
             else if ("XATransaction".equals(TrasactionType)) type =2;
             else if ("JMSTransaction".equals(TrasactionType)) type =3 ;
             else if ("JDBCTransaction".equals(TrasactionType)) type =4 ;
		}
		return type;
		
	}

	/**
	 * Same lookup as getTransactionType but with the GROUP_TYPE constant. It maps errorLoop to 2,
	 * inputLoop to 3, repeat to 4, while to 5, pickFirstGroup to 6 and ifThenElse to 7; null or
	 * any other text gives 0.
	 */
	private int getloopType(Object o, ClassLoader ctxcls) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException { 	 
		 
		 String loopType = null;
		 int type =0;
		 Object configParms = null;

		if(clsXiChild == null) clsXiChild = ctxcls.loadClass("com.tibco.xml.datamodel.helpers.XiChild");
		if(ClsExpName == null) ClsExpName = ctxcls.loadClass("com.tibco.xml.data.primitive.ExpandedName");
		if(ClsProcMdlSch == null) ClsProcMdlSch = ctxcls.loadClass("com.tibco.pe.load.ProcessModelSchema");
		if(ClsXiNode == null) ClsXiNode = ctxcls.loadClass("com.tibco.xml.datamodel.XiNode");
		if(clsXiChild != null && ClsExpName != null && ClsProcMdlSch != null){
			configParms= TibcoReflectionCache.getM_Activity_getConfigParms(o);
			
			if(fldgrp_type == null){
				fldgrp_type = ClsProcMdlSch.getDeclaredField(kF_ProcessModelSchema_GROUP_TYPE);
				fldgrp_type.setAccessible(true);
			}
		
        	Object groupTypeName = fldgrp_type.get(null);
        	Object result = null;
        	
        	if(groupTypeName!= null && configParms!=null){
        		Method getString = clsXiChild.getDeclaredMethod(kM_XiChild_getString,ClsXiNode, ClsExpName);
           	 	getString.setAccessible(true);
           	 	result = getString.invoke(null, configParms, groupTypeName);
        	}
        	
        	if(result != null) loopType = (String) result;
		}

        if(loopType == null) type= 0;
        else if ("errorLoop".equals(loopType)) type=2;
		else if ("repeat".equals(loopType)) type=4;
		else if ("while".equals(loopType)) type=5;
		else if ("inputLoop".equals(loopType)) type=3;
	
		else if ("pickFirstGroup".equals(loopType)) type=6;
		else if ("ifThenElse".equals(loopType)) type=7;
		
		return type;
	}


	/**
	 * The flag is declared on the superclass of the invocation object's class. A null value is
	 * treated as false, so the action becomes End or unlock.
	 */
	private boolean isStartOfGroup(Object o) throws Exception
	{
		boolean start = false;
		if(F_fldisstart == null){
			Field f = o.getClass().getSuperclass().getDeclaredField(kF_ActivityGroup_startOfGroup);
			f.setAccessible(true);
			F_fldisstart = f;
		}
		Object o1 = F_fldisstart.get(o);
		if(o1 != null) start = ((Boolean)o1).booleanValue();
		return start;
	}
	
	/**
	 * A stored name is reused unless it is null or "UnknownFlowAction", so a failed lookup is
	 * retried on later calls. The placeholder itself is returned without being stored.
	 */
	private String getProcessGroupActionNaming(InvocationData invocationData, boolean debugEnabled)
	{
		String name = null; 
		name = (String) invocationData.get("com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey");
        if (name == null || name.equals("UnknownFlowAction")) {
            name = getProcessGroupAction(invocationData);
            if (name == null) {
                return "UnknownFlowAction"; //we haven't found a process group name yet....
            }
        } 
        name = TibcoBWUtils.formatToBeResourceSafe(name);
        if (debugEnabled) {
            agent.IAgent_getModuleFeedback().debug("Found ProcessActionGroup Name: " + name);
        }
        invocationData.put("com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey", name);
        return name;
		
	}
	
	/**
	 * getGroupAction returns "" or text ending in "Unknown" rather than null, so those results are
	 * formatted and stored and are not recomputed on later calls.
	 */
	private String getGroupActionNaming(InvocationData invocationData, boolean debugEnabled)
	{
		String name = null; 
		name = (String) invocationData.get("com.dorratra.soaextension.tibcobw.GroupActionNameKey");
        if (name == null || name.equals("UnknownGroupAction")) {
            name = getGroupAction(invocationData, debugEnabled);
            if (name == null) {
                return "UnknownGroupAction"; //we haven't found a group action name yet....
            }
        } 
        name = TibcoBWUtils.formatToBeResourceSafe(name);
        if (debugEnabled) {
            agent.IAgent_getModuleFeedback().debug("Found ActionGroup Name: " + name);
        }
        invocationData.put("com.dorratra.soaextension.tibcobw.GroupActionNameKey", name);
        return name;
		
	}

	
	
	/**
	 * Each placeholder is replaced only if present, and the debug flag is read once per call.
	 * "{groupaction}" is handled before "{processgroupaction}".
	 */
	public String INameFormatter_format(String metricHierarchy, InvocationData invocationData) 
	{
		String groupact = null;		
		String processgroupactionname = null;
		boolean debugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
		
		if (metricHierarchy.indexOf("{groupaction}",0) >= 0) {
			groupact = getGroupActionNaming(invocationData, debugEnabled);
			metricHierarchy = StringUtils.replace(metricHierarchy, "{groupaction}", groupact);
		}
		
		if (metricHierarchy.indexOf("{processgroupaction}", 0) >= 0) {
			processgroupactionname = getProcessGroupActionNaming(invocationData, debugEnabled);
			metricHierarchy = StringUtils.replace(metricHierarchy, "{processgroupaction}",
					processgroupactionname);
		}
				
		return metricHierarchy;
	}
}
