package com.dorratra.soaextension.tibcobw;

import java.util.Map;

import standin.StandInAgent;

/**
 * The start of correlation and multi-thread blame: the stand-in agent loads tibcobw006.pbd, the
 * correlation directives named by the argument (tibcobw006-correlation.pbd, tibcobw007-correlation.pbd
 * or tibcobw007-correlation-hc2.pbd) and job.pbd, and both parts' services. An HTTP request with a
 * CorID starts a job that calls out over HTTP, JMS and SOAP and spawns a job; then a job of another front
 * end calls a back end twice on its job courier thread, the second time failing. It prints the id each
 * side saw and what the agent recorded.
 */
public class CorrelationStart {

    public static void main(String[] args) throws Throwable {
        StandInAgent agent = CorrelationAddonTest.startAgent(args.length > 0 ? args[0] : CorrelationAddonTest.kHC2);
        for (Map.Entry<String, String> side : CorrelationTest.correlatedCalls(agent, "order-42").entrySet()) {
            System.out.println(side.getKey() + ": " + side.getValue());
        }
        CorrelationTest.calledBackends(agent, "Billing");
        System.out.print(agent.report());
    }
}
