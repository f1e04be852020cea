/*
 * Agent service that starts agent naming only when the bootstrap tracer reports a TIBCO
 * environment. It creates one BWAgentNamer, installs it as the appserver environment info callback
 * and registers it as a common-heartbeat behavior. The returned handle is kept in a static field
 * so the namer can unregister itself after it has found a name.
 */
package com.dorratra.soaextension.tibcobw.naming;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IDynamicService;
import com.dorratra.soaextension.tibcobw.bootstrap.BootstrapTracer;
import com.dorratra.soaextension.tibcobw.util.TibcoBWUtils;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;

import java.util.Map;

public class BWNameService
  implements IDynamicService
{
  /**
   * Static so BWAgentNamer can read it without a reference to this service; it stays null until
   * addBehavior returns.
   */
  private static IRegisteredBehavior tibcoNameBehavior;

  public int IAgentService_getServiceVersion()
  {
    return 2;
  }

  public void IAgentService_startService(IAgent agent, Map arg1)
    throws Exception
  {
    // Outside a TIBCO environment neither the callback nor the heartbeat behavior is registered.
    if (!BootstrapTracer.isTibcoEnv)
    {
      TibcoBWUtils.getLogger().debug("BWAgentNamer Tibco Environment false");
      return;
    }
    agent.IAgent_getModuleFeedback().debug(new Module("TibcoBW"), "BW Agent Namer Service Started.");

    BWAgentNamer namer = new BWAgentNamer(agent);

    agent.IAgent_getEnvironmentAdministrator().setAppserverEnvironmentInfoCallback(namer);

    // The same namer object serves as both the callback and the heartbeat runnable, so the name it
    // builds on a tick is what the callback returns.
    setTibcoNameBehavior(
      agent.IAgent_getCommonHeartbeat().addBehavior(
      namer, 
      "BW Agent Namer", 
      true, 
      3000L, 
      false));
  }

  public static IRegisteredBehavior getTibcoNameBehavior()
  {
    return tibcoNameBehavior;
  }

  public static void setTibcoNameBehavior(IRegisteredBehavior tibcoNameBehavior) {
    BWNameService.tibcoNameBehavior = tibcoNameBehavior;
  }

  /**
   * Only logs; the heartbeat behavior and callback registered at start are left in place.
   */
  public void IAgentService_stopService(IAgent agent)
    throws Exception
  {
    TibcoBWUtils.getLogger().debug("BWNameService is removed");
  }
}
