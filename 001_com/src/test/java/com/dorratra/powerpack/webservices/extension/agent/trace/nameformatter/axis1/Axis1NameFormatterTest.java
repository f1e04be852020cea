/*
 * Checks the Axis 1 metric names that webservices.pbd gives to calls of SOAPService.invoke. The
 * first test runs WebServicesStart.axis1 and counts one response under each
 * namespace|service|operation name. The second calls Axis1NameFormatter directly on a bare context
 * to check its fallbacks, the values it caches in the invocation data, and the warning it logs.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter.axis1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WebServicesStart;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.apache.axis.description.OperationDesc;
import org.junit.jupiter.api.Test;

import standin.StandInAgent;

/** Axis 1 web-service metric names through webservices.pbd. */
class Axis1NameFormatterTest {

    @Test
    void operationsOfOneServiceGetTheirOwnNames() throws Throwable {
        StandInAgent agent = StandInAgent.start(new Properties(), "webservices.pbd");
        // These are the two default operations plus the bare call, so each of the three names
        // counts exactly one response.
        WebServicesStart.axis1(agent);

        DataAccumulatorFactory metrics = agent.IAgent_getDataAccumulatorFactory();
        assertEquals(Long.valueOf(1), metrics.getValue("WebServices|Axis1|urn_shop|OrderService|placeOrder:Responses Per Interval"),
                agent.report());
        assertEquals(Long.valueOf(1), metrics.getValue("WebServices|Axis1|urn_shop|OrderService|cancelOrder:Responses Per Interval"));
        // The bare call's body namespace urn:shop:v2 becomes urn_shop_v2, and the missing service
        // and operation become Unknown names.
        assertEquals(Long.valueOf(1), metrics.getValue(
                "WebServices|Axis1|urn_shop_v2|UnknownService|UnknownOperationName:Responses Per Interval"));
    }

    /** No name: the element's local part; no namespace and no message: UnknownService, with a warning. */
    @Test
    void fallbacksAndCachedValues() throws Exception {
        StandInAgent agent = StandInAgent.start(new Properties(), "webservices.pbd");
        // A null engine, no target service and no request message, so neither a service nor a
        // message namespace can be resolved.
        MessageContext context = new MessageContext(null);
        OperationDesc description = new OperationDesc();
        // The operation has no name, only an element QName with an empty namespace, so its local
        // part track is used as the operation name.
        description.setElementQName(new QName("", "track"));
        context.setOperation(description);
        // The context is the first argument of the traced call, which is where the formatter reads
        // it from.
        InvocationData data = new InvocationData(agent, null, null, new Object[] {context});

        assertEquals("UnknownService|UnknownService|track",
                new Axis1NameFormatter(agent).INameFormatter_format("{namespace}|{servicename}|{operationname}", data));
        // Resolved values are cached in the invocation data under these keys, so later lookups of
        // the same call reuse them.
        assertEquals("track", data.get("com.dorratra.powerpack.webservices.trace.OperationNameKey"));
        assertEquals("UnknownService", data.get("com.dorratra.powerpack.webservices.trace.NamespaceKey"));
        assertTrue(agent.getLog().get(0).startsWith("[WARN] [Agent] ")
                && agent.getLog().get(0).contains("Caught unexpected exception while resolving"), agent.report());
    }
}
