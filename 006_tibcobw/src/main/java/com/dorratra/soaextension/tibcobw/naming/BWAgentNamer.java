/*
 * Works out the agent name from the TIBCO engine's runtime properties and reports it through the
 * appserver environment callback. Each heartbeat tick, until a name has been found, loads the
 * engine class through the system class loader and reads its static "props" object by reflection.
 * It then calls that object's getString for the domain, name and deployment properties. The name
 * is the domain, then an underscore and either the name argument or, when that is null, the
 * deployment. Once a name is found and the heartbeat behavior is registered, the next tick removes
 * this runnable from the common heartbeat.
 */
package com.dorratra.soaextension.tibcobw.naming;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.dorratra.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.dorratra.introscope.agent.environment.IAppserverEnvironmentInfoCallback;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BWAgentNamer
  implements ITimestampedRunnable, IAppserverEnvironmentInfoCallback
{
  private static final String C_ENGINE = "com.tibco.pe.core.Engine";
  private static final String F_PROPS = "props";
  private static final String M_GETSTRING = "getString";
  private static final String P_NAME = "name";
  private static final String P_DOMAIN = "tibco.domain";
  private static final String P_DEPLOYMENT = "tibco.deployment";
  private static final String SEPARATOR = "_";
  private final IAgent agent;
  /**
   * Set once the engine properties have been read, even if every property was null and the name
   * stayed empty.
   */
  private boolean agentNameFound = false;
  Module module;
  /**
   * Starts as an empty string, so the agent-name callback returns "" until a tick succeeds.
   */
  String newAgentName = "";

  public BWAgentNamer(IAgent agent) {
    this.agent = agent;
    this.module = new Module("TibcoBW");
  }

  public void ITimestampedRunnable_execute(long timestamp)
  {
  
    String domainName = null;
    String argumentName = null;
    String deploymentName = null;

    // The lookup repeats while no name is found or while the behavior handle is not yet stored;
    // otherwise the tick unregisters itself.
    if ((!this.agentNameFound) || (BWNameService.getTibcoNameBehavior() == null)) {
      try {
        // initialize=false loads the class without running its static initializer. A missing class
        // makes Class.forName throw ClassNotFoundException, which is logged by the catch below,
        // and the next tick tries again.
        Class engineClass = Class.forName("com.tibco.pe.core.Engine", false, ClassLoader.getSystemClassLoader());
        if (engineClass == null)	{
          agent.IAgent_getModuleFeedback().debug(this.module, "Waiting for engile class initialization");
          return;
        }
  
        // getField finds only public fields; get(null) reads the static value, which is null until
        // the engine has populated it.
        Field enginePropertiesField = engineClass.getField("props");
  
        enginePropertiesField.setAccessible(true);
        Object engineProperties = enginePropertiesField.get(null);
  
        if (engineProperties != null) {
          Method getProperyMethod = engineProperties.getClass().getMethod("getString", new Class[] { String.class });
  
          domainName = extractDomainName(engineProperties, getProperyMethod);
  
          // Example: domain "D1" and name "Proc" give "D1_Proc". With a null domain and name,
          // deployment "Dep" gives "Dep". With all three null the result is "".
          StringBuilder buff = new StringBuilder();
          buff.append(domainName == null ? "" : domainName);
          argumentName = extractNameArgument(engineProperties, getProperyMethod);
          deploymentName = extractDeploymentName(engineProperties, getProperyMethod);
           
          appendNameParts(argumentName, buff, deploymentName);
  
          this.newAgentName = buff.toString();
          this.agentNameFound = true;
          this.agent.IAgent_getModuleFeedback().debug(this.module, new StringBuilder().append("BWAgentNamer - Agent Name Found :").append(this.newAgentName).toString());
        } else {
          this.agent.IAgent_getModuleFeedback().info(this.module, "Not getting tibco engine properties");
        }
      } catch (Exception bomb) {
        this.agent.IAgent_getModuleFeedback().error(this.module, "BWAgentNamer - Error in BW deployment", bomb);
      }
    }
    else
    {
      // Stops the repeated ticks once the name is known; the handle comes from the static field
      // set by the name service.
      this.agent.IAgent_getCommonHeartbeat().removeBehavior(BWNameService.getTibcoNameBehavior());
    }
  }

  /**
   * The name argument takes priority over the deployment name. The separator is added only when
   * the buffer already holds a domain, so a name never starts with "_".
   */
  private void appendNameParts(String argumentName, StringBuilder buff, String deploymentName) {
    if (argumentName != null) {
      boolean appendSeparator = buff.length() > 0;
      buff.append(appendSeparator ? "_" : "");
      buff.append(argumentName);
    } else if (deploymentName != null) {
      boolean appendSeparator = buff.length() > 0;
      buff.append(appendSeparator ? "_" : "");
      buff.append(deploymentName); 
    }}

  /**
   * Returns the current value, the empty string before the first successful tick, and never throws
   * either declared exception.
   */
  public String IAppserverEnvironmentInfoCallback_getAgentName()
    throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException
  {
    this.agent.IAgent_getModuleFeedback().debug(this.module, new StringBuilder().append("BWAgentNamer.getAgentName: ").append(this.newAgentName).toString());
    return this.newAgentName;
  }

  private String extractNameArgument(Object engineProperties, Method getProperyMethod) throws IllegalAccessException, InvocationTargetException {
    // The getString results are cast to String, so a non-String return would surface as a
    // ClassCastException caught by the execute loop.
    return (String)getProperyMethod.invoke(engineProperties, new Object[] { "name" });
  }

  private String extractDeploymentName(Object engineProperties, Method getProperyMethod) throws IllegalAccessException, InvocationTargetException {
    return (String)getProperyMethod.invoke(engineProperties, new Object[] { "tibco.deployment" });
  }

  private String extractDomainName(Object engineProperties, Method getProperyMethod) throws IllegalAccessException, InvocationTargetException {
    return (String)getProperyMethod.invoke(engineProperties, new Object[] { "tibco.domain" });
  }
}
