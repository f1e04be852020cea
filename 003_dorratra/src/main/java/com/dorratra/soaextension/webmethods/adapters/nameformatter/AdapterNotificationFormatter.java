/*
 * Name formatter for adapter notifications. It fills "{adaptername}" with the connection name and
 * "{adapternotification}" with the notification's node name, both read from the invocation object
 * by reflection and made resource-safe, with Unknown* defaults. getKey builds a blame component
 * from the format and the notification name, and getObjectKey always returns null.
 */
package com.dorratra.soaextension.webmethods.adapters.nameformatter;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.hc2.ABlameComponent;
import com.dorratra.soaextension.webmethods.KConstants;
import com.dorratra.soaextension.webmethods.util.WMUtils;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class AdapterNotificationFormatter implements ICacheableBlameKeyNameFormatter
  {
  private IAgent fAgent;
  public AdapterNotificationFormatter(IAgent aAgentHandle)
    {
    fAgent = aAgentHandle;
    }
  protected IAgent getAgent()
    {
    return fAgent;
    }  

  public String INameFormatter_format(String aFormat, InvocationData aCallContext)
    {
    try
      {
      Object theData=aCallContext.getInvocationObject();
      // Each token is looked up only when it appears in the format, so formats without it skip the
      // reflective call.
      if(theData!=null&&aFormat!=null)
        {
        if(aFormat.indexOf(KConstants.kAdapterNamePlaceHolder,0)>=0)
          {
          String theConnection_Name =null;
        
          // The variable was just set to null, so this condition holds on every call and the name
          // is always read through getConnectionDataNode.
          if(theConnection_Name == null
              || theConnection_Name.trim().equals(""))
            // No connection name is known yet, so read it from the notification
            {
            theConnection_Name=
            (String)WMUtils.invokeMethodOnObject(theData,"getConnectionDataNode");
            }
          
          // format it
           theConnection_Name=
            WMUtils.formatToBeResourceSafe(theConnection_Name);

          // A null or empty name after formatting becomes "UnknownConnection".
          if(theConnection_Name == null || theConnection_Name.length()== 0)
            {
            theConnection_Name = KConstants.kUnknownConnection;
            }

          // Replace the name in the format string
          aFormat= StringUtils.replace(aFormat, KConstants.kAdapterNamePlaceHolder,theConnection_Name);
          WMUtils.getLogger().debug("AdapterNotificationNameFormatter::Connection:"+theConnection_Name);
          }

        if(aFormat.indexOf(KConstants.kAdapterNotificationPlaceHolder,0)>=0)
          {
          String theServiceNodeName= getAdapterNotificationName(theData);

          // The node name is converted by convertToServiceNode before being made resource-safe.
          // When nodeName was unavailable, getAdapterNotificationName has already supplied
          // "UnknownNotification".
          theServiceNodeName= WMUtils.convertToServiceNode(theServiceNodeName);
          theServiceNodeName = WMUtils.formatToBeResourceSafe(theServiceNodeName);
          // Replace id in the configured format
          aFormat= StringUtils.replace(aFormat, KConstants.kAdapterNotificationPlaceHolder,theServiceNodeName);
          WMUtils.getLogger().debug("AdapterNotificationNameFormatter::Node name:"+theServiceNodeName);
          }
        }
      else // either format or CallState is null
        {
        // With no invocation object, "{adaptername}" becomes "UnknownConnection" and
        // "{adapternotification}" becomes "UnknownNotification".
        aFormat= StringUtils.replace(aFormat, KConstants.kAdapterNamePlaceHolder,KConstants.kUnknownConnection);
        aFormat= StringUtils.replace(aFormat, KConstants.kAdapterNotificationPlaceHolder,KConstants.kUnknownNotification);
        }
      }
    catch (Throwable t)
      {
      // Any Throwable is handled here, and the method returns the format with whatever
      // replacements were made before the failure.
      WMUtils.handleError(getAgent(), "ERROR_IN_NAMEFORMATTER", t);
      }

    return aFormat;
    }
  /*
   * Attempts to find the adapter notification name.
   * aData - the adapter's notification object
   */
  private String getAdapterNotificationName(Object aData)
    {
    String theServiceNodeName=null;
    // An exception from the reflective nodeName call is logged and not rethrown, and the fallback
    // below then applies.
    try
      {
      theServiceNodeName = (String)WMUtils.invokeMethodOnObject(aData, "nodeName");
      }
    catch (Exception e)
      {
      WMUtils.getLogger().error(e.getMessage());
      }

    if(theServiceNodeName==null || theServiceNodeName.length()== 0)
      {
      theServiceNodeName = KConstants.kUnknownNotification;
      }
    return theServiceNodeName;
    }  

  public Object getObjectKey(IModuleFeedbackChannel aChannel, int aObjectCacheSize,
                       InvocationData aCallContext)
    {
    // Always returns null, so this formatter supplies no object key.
    return null;
    }

  public IBlameComponent getKey(IModuleFeedbackChannel aChannel, String aNameFormat,
                       InvocationData aCallContext)
    {
    // compose the key from name format
    try
      {
      // The key pairs the raw name format with the notification name. A failure is logged and null
      // is returned.
      return ABlameComponent.getArrayInstance(
        new Object[] {
          aNameFormat , 
          getAdapterNotificationName(aCallContext.getInvocationObject())
        });
      }
    catch (Exception e)
      {
      WMUtils.getLogger().error(e.getMessage());
      }
    return null;
    }

  }
