/*
 * Reads and writes the identity of a calling component as string parameters in a
 * SharedCrossProcessData cache, under fixed keys. Each getter reads an incoming value with
 * getStringParamIn. It falls back to a fixed external default when the cache is null or the key
 * has no value. Each setter writes an outgoing value with addParamOut and does nothing when the
 * cache is null. The component-name accessors route by stack type: the two class-method stack
 * types use the method-name key and the two class stack types use the class-name key.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppMapService;

/**
 * Every member is static and the class is abstract, so callers use it through the class name
 * rather than an instance.
 */
public abstract class AppMapCrossProcessHelper implements IOwnerCrossProcessHelper
{
   // Key names for cross-process communication
   public static final String kCallerClassNameKey = "AppMapCallerClassName";
   /**
    * A getter only finds a value that was written under the identical key string, so each key must
    * stay the same on the writing and reading ends.
    */
   public static final String kCallerMethodNameKey = "AppMapCallerMethodName";
   public static final String kCallerTypeKey = "AppMapCallerType";
   public static final String kCallerAgentKey = "AppMapCallerAgent";
   public static final String kCallerHostKey = "AppMapCallerHost";
   public static final String kCallerProcessKey = "AppMapCallerProcess";

   // default values for cross-process communication
   public static final String kExternalCallerClassName = "OutsideWorld";
   /**
    * Class name and method name share the value "OutsideWorld", so a caller cannot tell an
    * unmatched stack type from a missing cache entry by the result alone.
    */
   public static final String kExternalCallerMethodName = "OutsideWorld";
   public static final String kExternalCallerType = "External";
   public static final String kExternalCallerAgent = "None";
   public static final String kExternalCallerHost = "Unknown";
   public static final String kExternalCallerProcess = "Unknown";

   /**
    * Example: with stack type kStackTypeClassMethodBT and a cache lacking the method-name key, the
    * result is "OutsideWorld". Any stack type outside the four matched ones returns the class-name
    * default without reading the cache. stackType must be non-null because equals is called on it.
    */
   public static String getCallingComponentName (
      SharedCrossProcessData cache,
      IStackType stackType)
   {
      if (stackType.equals (AppMapService.kStackTypeClassMethodApp) || stackType.equals (AppMapService.kStackTypeClassMethodBT))
      {
         return getCallingComponentMethodName (cache);
      }
      else if (stackType.equals (AppMapService.kStackTypeClassApp) || stackType.equals (AppMapService.kStackTypeClassBT))
      {
         return getCallingComponentClassName (cache);
      }

      return kExternalCallerClassName;
   }

   /**
    * Uses the same stack-type routing as the getter, so a value written here is found by
    * getCallingComponentName with the same stack type. Unmatched stack types write nothing.
    */
   public static void setCallingComponentName (
      SharedCrossProcessData cache,
      IStackType stackType,
      String componentName)
   {
      if (stackType.equals (AppMapService.kStackTypeClassMethodApp) || stackType.equals (AppMapService.kStackTypeClassMethodBT))
      {
         setCallingComponentMethodName (cache, componentName);
      }
      else if (stackType.equals (AppMapService.kStackTypeClassApp) || stackType.equals (AppMapService.kStackTypeClassBT))
      {
         setCallingComponentClassName (cache, componentName);
      }
   }

   /**
    * Same routing as the String overload, but the provider object itself is handed to addParamOut
    * instead of a resolved string.
    */
   public static void setCallingComponentName (
      SharedCrossProcessData cache,
      IStackType stackType,
      CrossCorrelationStringParameterProvider componentNameProvider)
   {
      if (stackType.equals (AppMapService.kStackTypeClassMethodApp) || stackType.equals (AppMapService.kStackTypeClassMethodBT))
      {
         setCallingComponentMethodName (cache, componentNameProvider);
      }
      else if (stackType.equals (AppMapService.kStackTypeClassApp) || stackType.equals (AppMapService.kStackTypeClassBT))
      {
         setCallingComponentClassName (cache, componentNameProvider);
      }
   }


   /**
    * A null read, meaning the key is absent, is turned into the default, so this never returns
    * null.
    */
   private static String getCallingComponentClassName ( SharedCrossProcessData cache)
   {
      if (cache != null)
      {
         String retVal = cache.getStringParamIn (kCallerClassNameKey);
         if (retVal == null)
            retVal = kExternalCallerClassName;
         return retVal;
      }
      return kExternalCallerClassName;
   }

   private static void setCallingComponentClassName ( SharedCrossProcessData cache, String callerComponentName)
   {
      if (cache != null)
         cache.addParamOut (kCallerClassNameKey, callerComponentName);
   }

   private static void setCallingComponentClassName ( SharedCrossProcessData cache, CrossCorrelationStringParameterProvider callerComponentNameProvider)
   {
      if (cache != null)
         cache.addParamOut (kCallerClassNameKey, callerComponentNameProvider);
   }

   private static String getCallingComponentMethodName (SharedCrossProcessData cache)
   {
      if (cache != null)
      {
         String retVal = cache.getStringParamIn (kCallerMethodNameKey);
         if (retVal == null)
            retVal = kExternalCallerMethodName;
         return retVal;
      }
      return kExternalCallerMethodName;
   }

   private static void setCallingComponentMethodName ( SharedCrossProcessData cache, String callerComponentName)
   {
      if (cache != null)
         cache.addParamOut (kCallerMethodNameKey, callerComponentName);
   }

   private static void setCallingComponentMethodName ( SharedCrossProcessData cache, CrossCorrelationStringParameterProvider callerComponentNameProvider)
   {
      if (cache != null)
         cache.addParamOut (kCallerMethodNameKey, callerComponentNameProvider);
   }

   /**
    * Unlike the component name, the type is stored under a single key whatever the stack type is.
    */
   public static String getCallingComponentType (SharedCrossProcessData cache)
   {
      if (cache != null)
      {
         String retVal = cache.getStringParamIn (kCallerTypeKey);
         if (retVal == null)
            retVal = kExternalCallerType;
         return retVal;
      }
      return kExternalCallerType;
   }

   public static void setCallingComponentType ( SharedCrossProcessData cache, String callingComponentType)
   {
      if (cache != null)
         cache.addParamOut (kCallerTypeKey, callingComponentType);
   }

   public static void setCallingComponentType ( SharedCrossProcessData cache, CrossCorrelationStringParameterProvider callingComponentType)
   {
      if (cache != null)
         cache.addParamOut (kCallerTypeKey, callingComponentType);
   }

   public static String getCallingAgent (SharedCrossProcessData cache)
   {
      if (cache != null)
      {
         String retVal = cache.getStringParamIn (kCallerAgentKey);
         if (retVal == null)
            retVal = kExternalCallerAgent;
         return retVal;
      }
      return kExternalCallerAgent;
   }

   /**
    * Agent, host and process have only String setters, with no provider overloads.
    */
   public static void setCallingAgent (SharedCrossProcessData cache, String agent)
   {
      if (cache != null)
         cache.addParamOut (kCallerAgentKey, agent);
   }

   public static String getCallingHost (SharedCrossProcessData cache)
   {
      if (cache != null)
      {
         String retVal = cache.getStringParamIn (kCallerHostKey);
         if (retVal == null)
            retVal = kExternalCallerHost;
         return retVal;
      }
      return kExternalCallerHost;
   }

   public static void setCallingHost (SharedCrossProcessData cache, String host)
   {
      if (cache != null)
         cache.addParamOut (kCallerHostKey, host);
   }

   public static String getCallingProcess (SharedCrossProcessData cache)
   {
      if (cache != null)
      {
         String retVal = cache.getStringParamIn (kCallerProcessKey);
         if (retVal == null)
            retVal = kExternalCallerProcess;
         return retVal;
      }
      return kExternalCallerProcess;
   }

   public static void setCallingProcess (SharedCrossProcessData cache, String process)
   {
      if (cache != null)
         cache.addParamOut (kCallerProcessKey, process);
   }
}
