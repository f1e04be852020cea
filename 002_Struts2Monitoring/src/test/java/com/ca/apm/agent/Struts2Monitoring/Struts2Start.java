package com.ca.apm.agent.Struts2Monitoring;

import java.util.Properties;

import org.apache.struts2.dispatcher.mapper.ActionMapping;

import standin.StandInAgent;

/**
 * The start: the stand-in agent loads struts.pbd, runs Dispatcher.serviceAction calls for the actions
 * given as arguments (under the front boundary of the application -Dapp=, default PetclinicWeb; with an
 * empty one, under no front boundary) and prints what it recorded.
 */
public class Struts2Start {

    public static void main(String[] args) throws Throwable {
        Properties profile = new Properties();
        profile.setProperty("introscope.agent.struts2.action.clamp", System.getProperty("clamp", "20"));
        final StandInAgent agent = StandInAgent.start(profile, "struts.pbd");
        String app = System.getProperty("app", "PetclinicWeb");
        for (final String action : args) {
            StandInAgent.Body serviceAction = () -> agent.call(
                    "org.apache.struts2.dispatcher.Dispatcher", "serviceAction", Struts2ActionMetricsTest.kDescriptor,
                    null, new Object[] {null, null, new ActionMapping(action, "/", "execute", null)}, null);
            if (app.isEmpty()) {
                serviceAction.run();
            } else {
                agent.frontend("Frontends|Apps|" + app + "|URLs|Default", serviceAction);
            }
        }
        System.out.print(agent.report());
    }
}
