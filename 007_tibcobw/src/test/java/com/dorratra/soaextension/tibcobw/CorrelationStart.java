package com.dorratra.soaextension.tibcobw;

import java.sql.SQLException;
import java.util.Map;

import standin.StandInAgent;

/**
 * The start of correlation and multi-thread blame: the stand-in agent loads tibcobw006.pbd, the
 * correlation directives named by the first argument (tibcobw006-correlation.pbd, tibcobw007-correlation.pbd
 * or tibcobw007-correlation-hc2.pbd) and job.pbd, and both parts' services. An HTTP request with a
 * CorID (the second argument, order-42 by default) starts a job that calls out over HTTP, JMS and SOAP
 * and spawns a job; then a job of another front end (JMSEventSource of the third argument, Billing by
 * default) runs a JDBC query activity twice on its job courier thread, the second time failing in
 * java.sql.Statement.executeQuery. It prints the id each side saw and what the agent recorded.
 */
public class CorrelationStart {

    public static void main(String[] args) throws Throwable {
        StandInAgent agent = CorrelationAddonTest.startAgent(args.length > 0 ? args[0] : CorrelationAddonTest.kHC2);
        for (Map.Entry<String, String> side : CorrelationTest.correlatedCalls(agent, args.length > 1 ? args[1] : "order-42").entrySet()) {
            System.out.println(side.getKey() + ": " + side.getValue());
        }
        CorrelationTest.Job job = CorrelationTest.dispatchCorrelated(agent, args.length > 2 ? args[2] : "Billing");
        Object failed = CorrelationTest.runJob(agent, job, () -> {
            agent.invoke("com.tibco.plugin.jdbc.JDBCQueryActivity", "postEval", "()V", CorrelationTest.kEndpoint, null, () -> null);
            try {
                return agent.invoke("com.tibco.plugin.jdbc.JDBCQueryActivity", "postEval", "()V", CorrelationTest.kEndpoint, null,
                        () -> agent.invoke("java.sql.Statement", "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;",
                                CorrelationTest.kEndpoint, new Object[] {"select * from invoices"}, () -> {
                                    throw new SQLException("no table invoices");
                                }));
            } catch (SQLException e) {
                return e;
            }
        });
        System.out.println("Second query: " + failed);
        System.out.print(agent.report());
    }
}
