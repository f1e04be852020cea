package com.dorratra.introscope.ext.agent.pcf;

import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.Properties;

import standin.StandInAgent;

/**
 * The start: the stand-in agent starts 005's services (PCFService reads CF_INSTANCE_INDEX and
 * VCAP_APPLICATION from this process's environment), finishes one transaction trace
 * root -> servlet (URL) -> child and prints what it recorded and the trace's container tags.
 */
public class PCFStart {

    static final String[] kTags = {PCFConstants.TCD_ATTRIBUTE_CF_CONTAINER_INDEX,
            "TTPlugin.globalAttribute.CloudFoundry_Container_Index",
            "TTPlugin.globalAttribute.cor.CloudFoundry_Container_Index.contains.to"};

    public static void main(String[] args) throws Throwable {
        StandInAgent agent = StandInAgent.start(new Properties());
        TransactionComponentData child = new TransactionComponentData();
        TransactionComponentData servlet = new TransactionComponentData(child);
        servlet.setParameterValue("URL", args.length > 0 ? args[0] : "/shop/cart");
        TransactionComponentData root = new TransactionComponentData(servlet);
        agent.finishTransactionTrace(root);

        System.out.print(agent.report());
        System.out.println("Application name: " + ApplicationNameInfo.globalApplicationName.get());
        System.out.println("Trace event post processors: " + agent.getTransactionTraceEventPostProcessors().size());
        String[] names = {"root", "servlet", "child"};
        TransactionComponentData[] nodes = {root, servlet, child};
        for (int i = 0; i < nodes.length; i++) {
            for (String tag : kTags) {
                if (nodes[i].getParameterValue(tag) != null) {
                    System.out.println("Trace " + names[i] + ": " + tag + " = " + nodes[i].getParameterValue(tag));
                }
            }
        }
    }
}
