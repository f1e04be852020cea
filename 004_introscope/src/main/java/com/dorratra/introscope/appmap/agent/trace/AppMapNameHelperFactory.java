/*
 * Picks the owner-name helper for an owner type. A null type or "Application" gets the application
 * singleton, and "BusinessTransactionComponent" gets the agent's BTC helper. Any other type gets a
 * new inert helper that reports a configuration-error owner for lookups and ignores pushes and
 * pops.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.appmap.agent.AppDef;
import com.dorratra.introscope.spec.agent.beans.appmap.IOwnerRepository;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

public class AppMapNameHelperFactory
{
   /**
    * A single shared owner, created once, that the fallback helper returns for every lookup, so
    * unrecognized owner types show up under one name.
    */
   private static final IAppMapOwner kUnknowErrorInConfiguration = AppDef.getInstance ("<Unknown: Error in Configuration>");

   public static IAppMapNameHelper getNameHelper (IAgent agent, String ownerType)
   {
      if (ownerType == null || "Application".equals (ownerType))
      {
         return ApplicationNameHelper.getInstance ();
      }
      else if ("BusinessTransactionComponent".equals (ownerType))
      {
         return BtcNameHelper.getInstance (agent);
      }
      else
      {
         // Fallback for unrecognized owner types. Lookups return the configuration-error owner,
         // peek returns the null owner, reset reports false, and push and pop do nothing, so no
         // owner state is ever kept. A new instance is built on each call.
         return new IAppMapNameHelper ()
         {
            public IAppMapOwner getOwnerNameByClassloader (Class classWithClassloader)
            {
               return kUnknowErrorInConfiguration;
            }

            public void setCurrentOwnerNameByClassLoader (Class classWithClassloader, IAppMapOwner appName)
            {
            }

            public IAppMapOwner getNullOwner ()
            {
               return AppDef.getNullInstance ();
            }

            public IAppMapOwner getOwnerFromData (String cookieName, InvocationData data, boolean newTraceSeted)
            {
               return kUnknowErrorInConfiguration;
            }

            public IOwnerRepository getCurrentOwnerList (SharedCrossProcessData crossProcessDataCache)
            {
               return AOwnerRepository.getInstance();
            }

            public void popCurrentOwnerName (SharedCrossProcessData crossProcessDataCache)
            {
            }

            public void pushCurrentOwnerName (SharedCrossProcessData crossProcessDataCache, IAppMapOwner ownerName)
            {
            }

            public IAppMapOwner peekCurrentOwnerName ()
            {
               return getNullOwner ();
            }

            public void pushCurrentOwnerNameForCrossProcess (SharedCrossProcessData crossProcessDataCache, IAppMapOwner ownerName)
            {
            }

            public void popCurrentOwnerNameForCrossProcess (SharedCrossProcessData crossProcessDataCache, IAppMapOwner removedOwnerName)
            {
            }

            public boolean reset ()
            {
               return false;
            }

            public void lazyPushCurrentOwnerNameForCrossProcess (SharedCrossProcessData crossProcessDataCache, ICallbackOnLazyPushOwnerName lazy)
            {
            }

            public void popCurrentOwnerNameForCrossProcess (SharedCrossProcessData crossProcessDataCache, String cookie)
            {

            }
         };
      }
   }

   /**
    * Always reads from the application helper, whatever owner type the tracers use.
    */
   public static IAppMapOwner getCurrentApplicationOwner ()
   {
      return ApplicationNameHelper.getInstance ().protectedGetCurrentOwnerName ();
   }
}
