package com.ca.apm.agent.Struts2Monitoring;

import java.util.Properties;

import org.apache.struts2.dispatcher.mapper.ActionMapping;

import standin.StandInAgent;

/**
 * The start: the stand-in agent loads struts.pbd, runs Dispatcher.serviceAction calls for the actions
 * given as arguments (under the front boundary of the PetclinicWeb application) and prints what it recorded.
 */
public class Struts2Start {

    public static void main(String[] args) throws Throwable {
        Properties profile = new Properties();
        profile.setProperty("introscope.agent.struts2.action.clamp", System.getProperty("clamp", "20"));
        final StandInAgent agent = StandInAgent.start(profile, "struts.pbd");
        for (final String action : args) {
            agent.frontend("Frontends|Apps|PetclinicWeb|URLs|Default", () -> agent.call(
                    "org.apache.struts2.dispatcher.Dispatcher", "serviceAction", Struts2ActionMetricsTest.kDescriptor,
                    null, new Object[] {null, null, new ActionMapping(action, "/", "execute", null)}, null));
        }
        System.out.print(agent.report());
    }
}
