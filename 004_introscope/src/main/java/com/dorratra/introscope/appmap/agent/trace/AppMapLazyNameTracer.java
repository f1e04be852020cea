/*
 * Resolves the owner of a traced call by trying three sources in turn: the parent owner, the
 * invocation object, then the configuration. It takes the first owner that is non-null and not the
 * null instance. Unlike a null-instance result, it returns plain null when none of the three
 * qualifies, so callers must check for null.
 */
package com.dorratra.introscope.appmap.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiClassPlugin;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.util.properties.AttributeListing;

public class AppMapLazyNameTracer extends AppMapApplicationNameTracer implements IOSGiClassPlugin
{
   public AppMapLazyNameTracer ()
   {
      super ();
   }

   public AppMapLazyNameTracer (IAgent agent, AttributeListing tap, ProbeIdentification probeIdentifier, Object sampleTracedObject)
   {
      super (agent, tap, probeIdentifier, sampleTracedObject);
   }

   protected IAppMapOwner getOwner (InvocationData data)
   {
      IAppMapOwner owner = null;
      owner = getOwnerFromParent ();

      // Later sources are consulted only when earlier ones fail, so the parent owner takes
      // precedence over the configuration.
      if (owner != null && !owner.isNullInstance ())
      {
         return owner;
      }

      owner = getOwnerFromInvocationObject (data);

      if (owner != null && !owner.isNullInstance ())
      {
         return owner;
      }

      owner = getOwnerFromConfiguration ();

      if (owner != null && !owner.isNullInstance ())
      {
         return owner;
      }

      return null;
   }

   public Class getPluginClass ()
   {
      return AppMapLazyNameTracer.class;
   }

   public String getName ()
   {
      return AppMapLazyNameTracer.class.getName ();
   }

}
