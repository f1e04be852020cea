/*
 * Builds metric-name fragments for process-engine activity groups (process, critical section, loop
 * and transaction groups) by reading private state of the invoked group object through reflection.
 * INameFormatter_format fills the "{groupaction}" and "{processgroupaction}" placeholders. Each
 * value is first taken from the InvocationData; if it is missing or is the fallback value, it is
 * computed from the group object and then stored back. getKey builds a blame key from the same
 * facts: name, probed class, start flag and, depending on the class, a multiple-lock flag or a
 * numeric loop or transaction code. Reflected classes, fields and methods sit in static fields
 * shared by all instances and are filled lazily on first use without locking.
 */
package com.dorratra.soaextension.tibcobw.activity.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.tibcobw.KConstants;
import com.dorratra.soaextension.tibcobw.TibcoBWUtils;
import com.dorratra.soaextension.tibcobw.TibcoReflectionCache;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The class implements both the constant interface that supplies the reflected field and method
 * names and the cacheable formatter contract; every cache is static, so instances carry no state
 * of their own.
 */
public class ActivityGroupNameFormatterHC implements ICacheableBlameKeyNameFormatter, KConstants
{
    
    /**
     * These four class handles are loaded on the first call to getTransactionType or getloopType
     * and reused afterwards; both methods fill them in the same way.
     */
    private static Class clsXiChild = null;
    private static Class ClsExpName = null;
    private static Class ClsProcMdlSch = null;
    private static Class ClsXiNode = null;
    /**
     * These reflected fields are resolved from the class of the first group object seen, and that
     * Field is then applied to every later object passed in.
     */
    private static volatile java.lang.reflect.Field F_fldisstart = null;
    private static volatile java.lang.reflect.Field F_fldisMultiple = null;
    /**
     * These fully qualified names are passed to ClassLoader.loadClass; a class that cannot be
     * found surfaces as ClassNotFoundException to the caller.
     */
    private static final String xichildClassName  = "com.tibco.xml.datamodel.helpers.XiChild";
    private static final String expNameClassName = "com.tibco.xml.data.primitive.ExpandedName";
    private static final String procmodelClassName = "com.tibco.pe.load.ProcessModelSchema";
    private static final String xinodeClassName = "com.tibco.xml.datamodel.XiNode";
    
    /**
     * The agent argument is not kept.
     */
    public ActivityGroupNameFormatterHC(IAgent agent)
    {
     
    }
    
    /**
     * Returns true only when the text of the group's lock field contains "sharedLock"; a null
     * field value or any other text gives false, and reflection failures propagate to the caller.
     */
    private boolean isMultiple(Object objCriticalSectionGroup) throws SecurityException,
                                                                     NoSuchFieldException,
                                                                     IllegalArgumentException,
                                                                     IllegalAccessException
    {
        if(F_fldisMultiple == null)
        {
            // getDeclaredField on the runtime class finds only fields declared directly on that
            // class, not inherited ones; otherwise NoSuchFieldException is thrown.
            Field field = objCriticalSectionGroup.getClass().getDeclaredField(kF_CriticalSectionGroup_criticalSectionLock);
            field.setAccessible(true);
            F_fldisMultiple = field;
        }
        Object objisMultiple = F_fldisMultiple.get(objCriticalSectionGroup);
        if(objisMultiple != null && objisMultiple.toString().indexOf("sharedLock")!=-1)
            return true;

        return false;
    }
    
    /**
     * Returns "Start" or "End" only when the probed class name contains "ProcessGroup"; any other
     * class, or an exception while reading the start flag, yields null, which
     * getProcessGroupActionNaming treats as "not found".
     */
    public String getProcessGroupAction(InvocationData data)
    {
      String name = null;
      String probedClass = data.getProbeInformation().getProbeIdentification().getProbeClassName();
      
      Object objGroup = data.getInvocationObject();
      try
      {
        // The start flag is read before the class check, so a reflection failure returns null even
        // for a process group.
        boolean isStart = isStartOfGroup(objGroup);
        if(probedClass.contains("ProcessGroup"))
        {
            if( isStart ) name = "Start";
            else name = "End";
        }
      }catch(Exception e){}
      return name;
    }
    
    private String getProbedClass(InvocationData data)
    {
        return data.getProbeInformation().getProbeIdentification().getProbeClassName();
    }
    
    /**
     * Builds a pipe-separated label from the probed class name and the group's state, starting
     * from the empty string, so the result is never null; a class matching none of the three
     * substrings returns "".
     */
    public String getGroupAction(InvocationData data, boolean isDebugEnabled)
    {

        String name = "";
        String probedClass = getProbedClass(data);
        Object objGroup = data.getInvocationObject();
        try
        {
            boolean isStart = isStartOfGroup(objGroup);
            // Each branch assigns name afresh, so if a class name matched more than one substring,
            // the last matching branch decides the label.
            if(probedClass.contains("CriticalSectionGroup"))
            {
                if(isMultiple(objGroup))
                    name = "Critical Section|Multiple Group|";
                else
                    name = "Critical Section|Single Group|";

                if( isStart ) name += "lock";
                else name += "unlock";
            }
            if(probedClass.contains("LoopGroup"))
            {
                // Example: a loop configured as "while" gives code 5, so a starting group yields
                // "While_true|Start"; a code with no case keeps the empty name and yields just
                // "Start" or "End".
                int i = getloopType(objGroup);
                switch(i)
                {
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

                if( isStart ) name += "Start";
                else name += "End";
            }
            if(probedClass.contains("TransactionGroup"))
            {
                // Each code 0 to 4 replaces this prefix with its own label; e.g. an
                // "XATransaction" setting gives 2 and a closing group yields "XA Transaction|End".
                name = "Transaction|";
                int i = getTransactionType(objGroup);
                switch(i)
                {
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

                if( isStart ) name += "Start";
                else name += "End";
            }
        

        // This debug line runs only on success; the catch path logs the exception instead.
        if(isDebugEnabled)
            TibcoBWUtils.getLogger().debug("ActionGroup: " + name);
        
        
        
        }catch(Exception e)
        {
            // On any failure "Unknown" is appended to what was built so far; e.g. if the start
            // flag cannot be read, name is still "" and the result is "Unknown".
            name += "Unknown";
            TibcoBWUtils.getLogger().debug(e);
        }
        return name;
    }
    /**
     * fldtgrp_type caches the static TRANSACTION_TYPE field; mthd_getString is looked up again and
     * overwritten on every transaction lookup.
     */
    private static Field fldtgrp_type=null;
    private static Method mthd_getString = null;
    
    /**
     * Gets the group's configuration node, reads a static field of ProcessModelSchema as the
     * lookup key, and calls the static XiChild getString helper with both to obtain the
     * transaction type text. It maps that text to 1 JTA, 2 XA, 3 JMS or 4 JDBC; other text, a null
     * node, key or result gives 0, and reflection failures propagate.
     */
    private int getTransactionType(Object objTransacGroup) throws ClassNotFoundException,
                                                             SecurityException,
                                                             IllegalArgumentException,
                                                             NoSuchMethodException,
                                                             IllegalAccessException,
                                                             InvocationTargetException,
                                                             NoSuchFieldException
    {
        String tran_type = null;
        // Classes resolve through the calling thread's context class loader only on first use;
        // later calls on any thread reuse the cached handles.
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        if(clsXiChild ==null)
                clsXiChild = classloader.loadClass(xichildClassName);

        if(ClsExpName == null)
            ClsExpName = classloader.loadClass(expNameClassName);
        if(ClsProcMdlSch == null)
            ClsProcMdlSch = classloader.loadClass(procmodelClassName);
        if(ClsXiNode == null)
            ClsXiNode = classloader.loadClass(xinodeClassName);

        if(clsXiChild != null && ClsExpName != null && ClsProcMdlSch != null)
        {
          Object objconfigPara = TibcoReflectionCache.getM_Activity_getConfigParms(objTransacGroup);            
            if(fldtgrp_type ==null){
                fldtgrp_type = ClsProcMdlSch.getDeclaredField(kF_ProcessModelSchema_TRANSACTION_TYPE);
                fldtgrp_type.setAccessible(true);
            }
            // Passing null to Field.get reads a static field; the value becomes the second,
            // ExpandedName-typed argument of getString.
            Object objtgrp_typ = fldtgrp_type.get(null);
            Object objtrantype = null;
           
            if(objtgrp_typ!=null && objconfigPara !=null )
            {
                mthd_getString = clsXiChild.getDeclaredMethod(kM_XiChild_getString,
                                                                      new Class[] {ClsXiNode, ClsExpName});
                mthd_getString.setAccessible(true);
                // A null receiver works only because getString is static; the configuration object
                // is passed as the XiNode argument.
                objtrantype = mthd_getString.invoke(null, objconfigPara, objtgrp_typ);
                if(objtrantype != null)
                    tran_type = (String)objtrantype;
            }
                    
        }
        if(tran_type!=null)
        {
            // Putting the constants on the left of equals keeps a non-matching text from throwing;
            // it falls through to 0.
            if(JTATransaction.equals(tran_type))
                return 1;
            else if(XATransaction.equals(tran_type))
                return 2;
            else if(JMSTransaction.equals(tran_type))
                return 3;
            else if(JDBCTransaction.equals(tran_type))
                return 4;
        }
        return 0;
    }
    
    private static final String JTATransaction = "JTATransaction";
    private static final String XATransaction = "XATransaction";
    private static final String JDBCTransaction = "JDBCTransaction";
    private static final String JMSTransaction = "JMSTransaction";

    private static java.lang.reflect.Field fldgrp_type=null;
    /**
     * Follows the same lookup as getTransactionType but with the GROUP_TYPE key, mapping
     * "errorLoop" to 2, "inputLoop" to 3, "repeat" to 4, "while" to 5, "pickFirstGroup" to 6 and
     * "ifThenElse" to 7; a null or unmatched type yields 0, and 1 is never returned.
     */
    private int getloopType(Object objLoopGroup) throws SecurityException,
                                                        NoSuchFieldException,
                                                        IllegalArgumentException,
                                                        IllegalAccessException,
                                                        ClassNotFoundException,
                                                        NoSuchMethodException,
                                                        InvocationTargetException
    {
        ClassLoader classloader = Thread.currentThread().getContextClassLoader();
        String loop_type = null;
        if(clsXiChild ==null)
                clsXiChild = classloader.loadClass(xichildClassName);

        if(ClsExpName == null)
            ClsExpName = classloader.loadClass(expNameClassName);
        if(ClsProcMdlSch == null)
            ClsProcMdlSch = classloader.loadClass(procmodelClassName);
        if(ClsXiNode == null)
            ClsXiNode = classloader.loadClass(xinodeClassName);
        if(clsXiChild != null && ClsExpName !=null && ClsProcMdlSch != null)
        {
            Object objconfigPara = TibcoReflectionCache.getM_Activity_getConfigParms(objLoopGroup);
            if(fldgrp_type==null){
                fldgrp_type = ClsProcMdlSch.getDeclaredField(kF_ProcessModelSchema_GROUP_TYPE);
                fldgrp_type.setAccessible(true);
            }
                    
            Object objgrp_typ = fldgrp_type.get(null);
            
            Object objlooptype = null;
            if(objgrp_typ!=null && objconfigPara != null)
            {
                // This local variable shadows the static mthd_getString, so the static field is
                // left untouched here.
                Method mthd_getString = clsXiChild.getDeclaredMethod(
                                                    kM_XiChild_getString,
                                                    new Class[]{ClsXiNode,ClsExpName});
                mthd_getString.setAccessible(true);
                objlooptype = mthd_getString.invoke(null, objconfigPara,objgrp_typ);
            }
            
            if(objlooptype!=null)
                loop_type = (String)objlooptype;
        }
        if(loop_type==null)
            return 0;
        if(errorLoop.equals(loop_type))
            return 2;
        if(repeat.equals(loop_type))
            return 4;
        if(whileLoop.equals(loop_type))
            return 5;
        // Example: "inputLoop" returns 3, which getGroupAction renders as "iterate|".
        if(inputLoop.equals(loop_type))
            return 3;
        if(pickFirstGroup.equals(loop_type))
            return 6;
        if(ifThenElse.equals(loop_type))
            return 7;
        
        return 0;
        
    }
    
    private static final String errorLoop = "errorLoop";
    private static final String repeat = "repeat";
    private static final String whileLoop = "while";
    private static final String inputLoop = "inputLoop";
    private static final String pickFirstGroup = "pickFirstGroup";
    private static final String ifThenElse = "ifThenElse";

    
    //False : end of group
    //true : start of group
    private boolean isStartOfGroup(Object objectGroup) throws IllegalArgumentException,
                                                              IllegalAccessException,
                                                              SecurityException,
                                                              NoSuchFieldException
    {
        // Reads the boolean start-of-group field: true means the group is starting, false means it
        // is ending, and a null value counts as the end.
        boolean isstart = false;
        
        if(F_fldisstart == null)
        {
            // The field is looked up one level above the runtime class. Because the Field from the
            // first object is reused, every probed group class must share that same parent for
            // later reads to succeed.
            Field field = objectGroup.getClass().getSuperclass().getDeclaredField(kF_ActivityGroup_startOfGroup);
             field.setAccessible(true);
             F_fldisstart = field;
        }
        Object objisstart = F_fldisstart.get(objectGroup);
        if(objisstart != null)
            isstart = (Boolean)objisstart;
          if(isstart)
              return true;        
        
        return false;
    }
    
    /**
     * Uses the name stored in InvocationData under the process-group key unless it is null or
     * "UnknownFlowAction". Because && binds tighter than ||, the assignment in the second operand
     * runs only when the stored value is unusable. A found name is made resource-safe, stored back
     * so later formatting of the same invocation reuses it, and returned; "UnknownFlowAction" is
     * returned only when the computation gives null.
     */
    private String getProcessGroupActionNaming(InvocationData data, boolean isDebugEnabled)
    {
        String _groupProcessActionName = null;
        _groupProcessActionName = (String)data.get("com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey");
        if(_groupProcessActionName != null && !_groupProcessActionName.equals("UnknownFlowAction") ||
           (_groupProcessActionName = getProcessGroupAction(data)) != null)
        {
            _groupProcessActionName = TibcoBWUtils.formatToBeResourceSafe(_groupProcessActionName);
            if(isDebugEnabled)
                TibcoBWUtils.getLogger().debug("Found ProcessActionGroup Name: " + _groupProcessActionName);
            data.put("com.dorratra.soaextension.tibcobw.ProcessGroupActionNameKey", _groupProcessActionName);
            return _groupProcessActionName;
        }
        else
            return "UnknownFlowAction";
    }

    /**
     * Follows the same cache-or-compute rule under the group-action key. Because getGroupAction
     * returns a string on every path, a computed label, even an empty one, is stored and returned.
     */
    private String getGroupActionNaming(InvocationData data, boolean isDebugEnabled)
    {
        String _groupActionName = null;
        _groupActionName = (String)data.get("com.dorratra.soaextension.tibcobw.GroupActionNameKey");
        if(_groupActionName != null && !_groupActionName.equals("UnknownGroupAction") ||
           (_groupActionName = getGroupAction(data, isDebugEnabled)) != null)
        {
            _groupActionName = TibcoBWUtils.formatToBeResourceSafe(_groupActionName);
            if(isDebugEnabled)
                TibcoBWUtils.getLogger().debug("Found ActionGroup Name: " + _groupActionName);
            data.put("com.dorratra.soaextension.tibcobw.GroupActionNameKey", _groupActionName);
            return _groupActionName;
        }
        else
            return "UnknownGroupAction";
    }
  
  /**
   * Each placeholder is replaced only when the template contains it, and the group action is
   * substituted before the process-group action. Example: "Groups|{groupaction}" for a starting
   * while loop receives "While_true|Start" after it passes through formatToBeResourceSafe.
   */
  public String INameFormatter_format(String name, com.dorratra.introscope.agent.trace.InvocationData data)
  {
      String _groupActionName = null;
      String _groupProcessActionName = null;
      // The debug flag is read once per call and passed down so the helpers need not query the
      // logger again.
      boolean  isDebugEnabled = TibcoBWUtils.getLogger().isDebugEnabled();
      
      
      if(name.indexOf("{groupaction}", 0) >= 0)
      {
          _groupActionName = getGroupActionNaming(data, isDebugEnabled);
          name = StringUtils.replace(name, "{groupaction}", _groupActionName);          
      }
      if(name.indexOf("{processgroupaction}", 0) >= 0)
      {
          _groupProcessActionName = getProcessGroupActionNaming(data, isDebugEnabled);
          name = StringUtils.replace(name, "{processgroupaction}", _groupProcessActionName);          
      }
      return name;
  }

  /**
   * Returns null for every index and data, so no object-level key is supplied.
   */
  @Override
  public Object getObjectKey(IModuleFeedbackChannel feedbackChannel, int index,
                           InvocationData invocationData)
  {
    return null;
  }

  /**
   * The key array holds the name, the probed class and the start flag. A critical section adds its
   * multiple-lock flag, and a loop or transaction group adds its numeric code; these primitives
   * are autoboxed. "ProcessGroup" is tested first, so it wins over the other substrings.
   */
  @Override
  public IBlameComponent getKey(IModuleFeedbackChannel feedbackChannel,
                                String name, InvocationData invocationData)
  {
      String probeClass = getProbedClass(invocationData);
      Object objGroup = invocationData.getInvocationObject();
      try
        {
          // The start flag is read before classification, so a read failure reaches the catch
          // blocks even for a class that would otherwise return null.
          boolean isStart = isStartOfGroup(objGroup);
          if(probeClass.contains("ProcessGroup"))
          {
              return ABlameComponent.getArrayInstance(new Object[]{name,probeClass,isStart});
          }else if(probeClass.contains("CriticalSectionGroup"))
          {
              boolean isMulti = isMultiple(objGroup);
              return ABlameComponent.getArrayInstance(new Object[]{name,probeClass,isStart,isMulti});
          }
          else
          {
              int i = 0;
              if(probeClass.contains("LoopGroup"))
              {
                   i = getloopType(objGroup);
                  return ABlameComponent.getArrayInstance(new Object[]{name,probeClass,isStart,i});
              }
              else if(probeClass.contains("TransactionGroup"))
              {
                  i = getTransactionType(objGroup);
                  return ABlameComponent.getArrayInstance(new Object[]{name,probeClass,isStart,i});
              }
              else
                  return null;
          }
           
        }
        catch(IllegalArgumentException e)
        {
           // Each listed reflection exception prints its stack trace to standard error and yields
           // a null key.
           e.printStackTrace();
        return null;
        }
        catch(SecurityException e)
        {
           e.printStackTrace();
        return null;
        }
        catch(IllegalAccessException e)
        {
           e.printStackTrace();
        return null;
        }
        catch(NoSuchFieldException e)
        {
           e.printStackTrace();
        return null;
        }catch(ClassNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }catch(NoSuchMethodException e)
        {
            e.printStackTrace();
            return null;
        }catch(InvocationTargetException e)
        {
            e.printStackTrace();
            return null;
        }
  }
}
