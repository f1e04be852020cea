package com.dorratra.soaextension.webmethods;

import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.util.Properties;

import standin.StandInAgent;

/**
 * The start: the stand-in agent loads webmethods.pbd (or the file given with -Dpbd) and 003's agent
 * service, runs the flow services given as arguments ("folder:service"; a name ending in "!" throws),
 * an ACL check that answers false and one transaction whose caller id is its own, and prints what it
 * recorded. The service filter reads the wmExtension.config shipped with 003.
 */
public class WebMethodsStart {

    static final String kInvoke = "(Lcom/wm/data/IData;)Lcom/wm/data/IData;";
    static final String kCheck = "(Ljava/lang/String;Ljava/lang/String;)Z";

    /** The agent's profile: the common directory holds wmExtension.config. */
    static Properties profile() throws Exception {
        Properties profile = new Properties();
        profile.setProperty("introscope.agent.common.directory",
                new File(WebMethodsStart.class.getResource("/wmExtension.config").toURI()).getParent());
        return profile;
    }

    /** Runs the service through the probe of its kind ("Flow" or "Java"); the body may throw. */
    static Object service(StandInAgent agent, String kind, String name, StandInAgent.Body body) throws Throwable {
        return agent.invoke("webmethods.service." + kind, "invoke", kInvoke, NSName.create(name),
                new Object[] {IDataFactory.create()}, body);
    }

    /** An ACL check of the service for the user, answering allowed. */
    static Object aclCheck(StandInAgent agent, String user, String service, boolean allowed) throws Throwable {
        return agent.call("webmethods.service.ACL", "check", kCheck, null, new Object[] {user, service},
                Boolean.valueOf(allowed));
    }

    public static void main(String[] args) throws Throwable {
        final StandInAgent agent = StandInAgent.start(profile(), System.getProperty("pbd", "webmethods.pbd"));
        for (final String arg : args) {
            final boolean fails = arg.endsWith("!");
            try {
                service(agent, "Flow", fails ? arg.substring(0, arg.length() - 1) : arg, () -> {
                    if (fails) {
                        throw new IllegalStateException("order rejected");
                    }
                    return null;
                });
            } catch (IllegalStateException expected) {
                // the service's own failure, reported by the agent
            }
        }
        aclCheck(agent, "guest", "orders:cancel", false);
        agent.frontend("Frontends|Apps|IS|URLs|Default", () -> {
            agent.IAgent_getComponentTracer().getCrossProcessDataCache().addParamOut("CallerTxnTraceId",
                    agent.IAgent_getComponentTracer().getCrossProcessDataCache().getStringParamOut("TxnTraceId"));
            return null;
        });
        System.out.print(agent.report());
    }
}
