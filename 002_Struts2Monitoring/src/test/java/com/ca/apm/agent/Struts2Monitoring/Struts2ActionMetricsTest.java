/*
 * Checks Struts2 action metrics through struts.pbd: each action of Dispatcher.serviceAction counts
 * under Struts2|application|action, with the application taken from the enclosing front boundary.
 * The number of distinct action names per application is clamped by a hot property. Actions past
 * the clamp count under Default, and raising the clamp at run time lets further new actions keep
 * their own names.
 */
package com.ca.apm.agent.Struts2Monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.apache.struts2.dispatcher.mapper.ActionMapping;
import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Struts2 action metrics through struts.pbd, as the agent joins the formatter. */
class Struts2ActionMetricsTest {

    static final String kDispatcher = "org.apache.struts2.dispatcher.Dispatcher";
    static final String kDescriptor = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;"
            + "Lorg/apache/struts2/dispatcher/mapper/ActionMapping;)V";

    /**
     * Only the ActionMapping matters here: action name, namespace "/", method execute; request and
     * response are null.
     */
    static Object serviceAction(StandInAgent agent, String action) throws Throwable {
        return agent.call(kDispatcher, "serviceAction", kDescriptor, null,
                new Object[] {null, null, new ActionMapping(action, "/", "execute", null)}, null);
    }

    @Test
    void actionsAreClampedPerApplication() throws Throwable {
        Properties profile = new Properties();
        // A clamp of 3 allows three distinct action names per application.
        profile.setProperty(Struts2ActionClampConfiguration.kStruts2ActionClampHotPropertyKey, "3");
        final StandInAgent agent = StandInAgent.start(profile, "struts.pbd");

        agent.frontend("Frontends|Apps|PetclinicWeb|URLs|Default", () -> {
            // login, owners and vets use up the clamp of 3. visits is the fourth new name and
            // counts under Default, while the second login is a known name and counts under its
            // own name, giving 2.
            for (String action : new String[] {"login", "owners", "vets", "visits", "login"}) {
                serviceAction(agent, action);
            }
            return null;
        });
        // Outside any front boundary, the application is the default Struts2 Application, which
        // has its own clamp count.
        serviceAction(agent, "status");

        assertEquals(Long.valueOf(2), agent.IAgent_getDataAccumulatorFactory()
                .getValue("Struts2|PetclinicWeb|login:Responses Per Interval"));
        assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory()
                .getValue("Struts2|PetclinicWeb|vets:Responses Per Interval"));
        assertNull(agent.IAgent_getDataAccumulatorFactory().getValue("Struts2|PetclinicWeb|visits:Responses Per Interval"));
        assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory()
                .getValue("Struts2|PetclinicWeb|Default:Responses Per Interval"));
        assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory()
                .getValue("Struts2|Struts2 Application|status:Responses Per Interval"));
        assertTrue(agent.getLog().contains("[INFO] [Agent] Struts2 action metric clamp value set at: 3"), agent.report());

        // A hot change of the clamp lets further new actions of the application keep their names
        // (a front boundary that ends with the application's name names it too).
        agent.IAgent_getConfigurationManager().setProperty(Struts2ActionClampConfiguration.kStruts2ActionClampHotPropertyKey, "4");
        agent.frontend("Apps|PetclinicWeb", () -> serviceAction(agent, "visits"));
        assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory()
                .getValue("Struts2|PetclinicWeb|visits:Responses Per Interval"));

        // A front boundary with "Apps" but no "Apps|" gives the default application.
        agent.frontend("Frontends|Apps", () -> serviceAction(agent, "cart"));
        assertEquals(Long.valueOf(1), agent.IAgent_getDataAccumulatorFactory()
                .getValue("Struts2|Struts2 Application|cart:Responses Per Interval"));
    }
}
