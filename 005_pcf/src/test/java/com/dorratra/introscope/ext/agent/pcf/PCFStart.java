package com.dorratra.introscope.ext.agent.pcf;

import com.dorratra.introscope.agent.blame.ApplicationNameInfo;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.Properties;

import standin.StandInAgent;

/**
 * The start: the stand-in agent starts 005's services (PCFService reads CF_INSTANCE_INDEX and
 * VCAP_APPLICATION from this process's environment), finishes one transaction trace
 * root -> servlet (URL) -> child, lets two worker intervals pass and prints what it recorded and the
 * trace's container tags. Agent properties given as -Dcom.dorratra...=value (and the log levels, -Dlog...)
 * go into the profile; the worker interval is 1 s unless given.
 */
public class PCFStart {

    static final String[] kTags = {PCFConstants.TCD_ATTRIBUTE_CF_CONTAINER_INDEX,
            "TTPlugin.globalAttribute.CloudFoundry_Container_Index",
            "TTPlugin.globalAttribute.cor.CloudFoundry_Container_Index.contains.to"};

    public static void main(String[] args) throws Throwable {
        Properties profile = new Properties();
        profile.setProperty("com.dorratra.introscope.agent.pcf.worker.interval", "1");
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("com.dorratra.") || key.startsWith("log.")) {
                profile.setProperty(key, System.getProperty(key));
            }
        }
        StandInAgent agent = StandInAgent.start(profile);
        TransactionComponentData child = new TransactionComponentData();
        TransactionComponentData servlet = new TransactionComponentData(child);
        servlet.setParameterValue("URL", args.length > 0 ? args[0] : "/shop/cart");
        TransactionComponentData root = new TransactionComponentData(servlet);
        agent.finishTransactionTrace(root);
        // The worker runs on PCFService's own executor, in real time: the agent's clock moves with it.
        // A period below 1 s schedules no worker: there is nothing to wait for.
        for (int i = 0; i < 2 && PCFService.fWorkerPeriod > 0; i++) {
            Thread.sleep(PCFService.fWorkerPeriod * 1000);
            agent.tick(PCFService.fWorkerPeriod * 1000);
        }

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
