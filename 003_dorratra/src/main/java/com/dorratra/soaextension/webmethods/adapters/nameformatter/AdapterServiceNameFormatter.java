/*
 * Name formatter for adapter services. It fills "{adaptertype}", "{adaptername}" and
 * "{adapterservice}" in a format string from the invocation object and its first input parameter,
 * and applies resource-safe formatting and Unknown* defaults. getKey builds a blame component from
 * the format, the invocation object's text and the input connection name, and getObjectKey always
 * returns null.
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

public class AdapterServiceNameFormatter  implements ICacheableBlameKeyNameFormatter
  {
  private IAgent fAgent;
  public AdapterServiceNameFormatter(IAgent aAgentHandle)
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
      // When the invocation object or the format is null, the else branch replaces all three
      // tokens with their Unknown* defaults.
      if(theData!=null&&aFormat!=null)
        {
        // adaptertype
        if(aFormat.indexOf(KConstants.kAdapterTypePlaceHolder,0)>=0)
          {
          String theType = null; 
          Object o =theData;
          // The adapter type name is read by calling getAdapterTypeName on the invocation object
          // through reflection.
          theType =(String)WMUtils.invokeMethodOnObject(o,"getAdapterTypeName");

          // format it
          theType=WMUtils.formatToBeResourceSafe(theType);

          if(theType == null || theType.length()== 0)
            {
            theType = KConstants.kUnknownType;
            }

          // Replace type in the configured format
          aFormat= StringUtils.replace(aFormat, KConstants.kAdapterTypePlaceHolder,theType);
          WMUtils.getLogger().debug("AdapterServiceNameFormatter::type:"+theType);
          }

        // adaptername
        // connection
        if(aFormat.indexOf(KConstants.kAdapterNamePlaceHolder,0)>=0)
          {
          String theConnectionName = null;
          // first look for the connection name in the input IData
          Object theInputData = aCallContext.getInvocationParameterAsObject(0);
          // The lookup takes the first invocation parameter and the key "$connectionName", and
          // passes both to the ValuesEmulator getString helper.
          Object[] theArgs = new Object[]{ theInputData, "$connectionName" };
          theConnectionName = WMUtils.invokeGetStringOnValuesEmulator(theArgs);
          if(theConnectionName != null)
            {
            WMUtils.getLogger().debug("Got Connection name from input params::"+theConnectionName);
            }

          // A blank value, such as "  ", counts as missing, and the name then comes from
          // getConnectionName on the invocation object.
          if(theConnectionName == null || theConnectionName.trim().equals(""))
            {
            // If the conenction is not found in the input params, get it elsewhere
            theConnectionName = (String)WMUtils.invokeMethodOnObject(theData,"getConnectionName");
            }
        
          // format it
          theConnectionName =WMUtils.formatToBeResourceSafe(theConnectionName);

          if(theConnectionName == null || theConnectionName.length()== 0)
            {
            theConnectionName = KConstants.kUnknownConnection;
            }

          // Replace id in the configured format
          aFormat= StringUtils.replace(aFormat, KConstants.kAdapterNamePlaceHolder,theConnectionName);
          WMUtils.getLogger().debug("AdapterServiceNameFormatter::connection:"+theConnectionName);
          }
        if(aFormat.indexOf(KConstants.kAdapterSvcPlaceHolder,0)>=0)
          {
          String theServiceNodeName= null;

          // The service name is taken from the invocation object's toString, then converted to a
          // service node and made resource-safe.
          theServiceNodeName= theData.toString();

          theServiceNodeName= WMUtils.convertToServiceNode(theServiceNodeName);
          theServiceNodeName = WMUtils.formatToBeResourceSafe(theServiceNodeName);
          // A null or empty result becomes "UnknownService".
          if(theServiceNodeName == null || theServiceNodeName.length()== 0)
            {
            theServiceNodeName = KConstants.kUnknownService;
            }
          // Replace id in the configured format
          aFormat= StringUtils.replace(aFormat, KConstants.kAdapterSvcPlaceHolder,theServiceNodeName);
          WMUtils.getLogger().debug("AdapterServiceNameFormatter::Svc name:"+theServiceNodeName);
          }
        }
      else // either format or CallState is null
        {
        aFormat= StringUtils.replace(aFormat, KConstants.kAdapterSvcPlaceHolder,KConstants.kUnknownService);
        aFormat= StringUtils.replace(aFormat, KConstants.kAdapterTypePlaceHolder,KConstants.kUnknownType);
        aFormat= StringUtils.replace(aFormat, KConstants.kAdapterNamePlaceHolder,KConstants.kUnknownConnection);
        }
      }
    catch (Throwable t)
      {
      // Any Throwable is handled here, and the format returns with the replacements made so far;
      // for example, a type replacement survives a failure while reading the connection.
      WMUtils.handleError(getAgent(), "ERROR_IN_NAMEFORMATTER", t);
      }

    return aFormat;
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
        // The key has three parts: the format, the invocation object's toString, and only the
        // "$connectionName" input value, not the getConnectionName fallback used in formatting.
        // String.valueOf turns a missing value into "null". A null invocation object makes
        // toString throw, and that exception is logged and null is returned.
        return ABlameComponent.getArrayInstance(
          new Object[] {
              aNameFormat , 
              aCallContext.getInvocationObject().toString(),
              String.valueOf(WMUtils.invokeGetStringOnValuesEmulator(new Object[]{ aCallContext.getInvocationParameterAsObject(0), "$connectionName" }))
            });
        }
      catch (Exception e)
        {
        WMUtils.getLogger().error(e.getMessage());
        }
      return null;
      }
  }
