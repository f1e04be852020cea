/*
 * Agent service that reports service version 2. On start, it logs the agent's release-and-build
 * string to module feedback, refreshes log levels, and registers a MyEventListener on the agent.
 */
package com.dorratra.soaextension.webmethods;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.soa.wm.agent.service.MyEventListener;
import com.dorratra.soaextension.webmethods.util.WMUtils;

import java.util.Map;

public class WMAgentService implements IAgentService

  {

  public int IAgentService_getServiceVersion()

    {

    return 2;

    }

  

  public void IAgentService_startService(IAgent aAgent, Map aOptions)

    throws Exception

    {

    // verify the config of blame stack version
    aAgent.getBlameStackFeatureAdministrator();
    // getversion
    IntroscopeVersion theIntroscopeVer = new IntroscopeVersion(aAgent.IAgent_getStringLocalizer());
    // Both the version object and its release string are built with the agent's string localizer.
    String theVersion = theIntroscopeVer.IVersion_getReleaseAndBuildString(aAgent.IAgent_getStringLocalizer());
    
    aAgent.IAgent_getModuleFeedback().info(WMUtils.getModule(), theVersion);
  
    WMUtils.refreshLogLevels();
    // A failure to register the listener is only reported through module feedback, so startService
    // still returns normally. Exceptions from the earlier steps are outside this try and reach the
    // caller.
    try
      {
      aAgent.addEventListener(
        new MyEventListener(aAgent));
      }
    catch (Exception err)
      {
      aAgent.IAgent_getModuleFeedback().error(err.getMessage());
      }
    }
  }
