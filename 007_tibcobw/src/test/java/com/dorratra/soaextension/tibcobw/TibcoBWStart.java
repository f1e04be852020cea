package com.dorratra.soaextension.tibcobw;

import standin.StandInAgent;

/**
 * The start of parts 006 and 007: the stand-in agent loads tibcobw006.pbd, servlet.pbd and both
 * parts' services. With engine properties as arguments (tibco.domain=D name=N tibco.deployment=P)
 * the server is a TIBCO engine: the engine starts (its first BW method runs). With no arguments it
 * is not: a servlet call runs instead. Then the heartbeat runs twice, 3 s apart, and it prints what
 * the agent recorded. -Dlog.debug=true shows the debug lines too.
 */
public class TibcoBWStart {

    public static void main(String[] args) throws Throwable {
        StandInAgent agent = TibcoBWAddonTest.startAgent("servlet.pbd");
        if (args.length == 0) {
            agent.call("org.example.HelloServlet", "service", "()V", null, null, null);
        } else {
            TibcoBWAddonTest.startEngine(agent, args);
        }
        agent.tick(3000);
        agent.tick(3000);
        System.out.print(agent.report());
    }
}
