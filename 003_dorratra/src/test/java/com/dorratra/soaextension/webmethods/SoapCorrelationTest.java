/*
 * Checks SOAP correlation both ways for the IS 7/8 and 6.5 web service stacks under each directive
 * set. Inside a front end, a consumer call for each stack captures the outgoing request, which
 * must carry the current id. Each captured request is then fed to the matching provider, whose
 * body must see that same id as incoming. The second test covers a request that only went out, and
 * the insertion switch.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.data.ValuesEmulator;

import java.util.Properties;

import javax.xml.soap.SOAPMessage;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;
import webmethods.soap.SoapRequestData;

/** SOAP correlation out and in (IS 7/8 and 6.5). */
class SoapCorrelationTest {

    /**
     * Provider bodies write into this slot; it is static and never cleared.
     */
    static String[] seen = new String[1];

    @Test
    void outgoingSoapRequestsCarryTheIdAndTheReceivingSideAdoptsIt() throws Throwable {
        for (String directives : new String[] {"webmethods.pbd", "webmethods-classic.pbd"}) {
            final StandInAgent agent = WebServicesStart.start(directives);
            final SOAPMessage[] sent = new SOAPMessage[1];
            final String[] sent65 = new String[1];
            final String[] id = new String[1];
            agent.frontend("Frontends|Apps|IS|URLs|Default", () -> {
                // The id is read before either consumer runs, so both outgoing messages must carry
                // this value.
                id[0] = WebServicesStart.currentId();
                sent[0] = (SOAPMessage) ValuesEmulator.get(WebServicesStart.consumer7(agent, "submitOrder",
                        WebServicesStart.message("submitOrder", null)), "soapRequest");
                // The 6.5 request is kept as text, and the 6.5 provider receives that text.
                sent65[0] = ValuesEmulator.get(WebServicesStart.consumer65(agent, "submitOrder",
                        WebServicesStart.envelope("submitOrder", null)), "soapData").toString();
                return null;
            });
            // In the serialized IS 7 message the id must appear as a CorID attribute.
            assertTrue(WebServicesStart.text(sent[0]).contains("CorID=\"" + id[0] + "\""), WebServicesStart.text(sent[0]));
            WebServicesStart.provider7(agent, "submitOrder", sent[0], () -> seen[0] = WebServicesStart.incomingId(agent));
            assertEquals(id[0], seen[0], directives);
            WebServicesStart.provider65(agent, sent65[0], () -> seen[0] = WebServicesStart.incomingId(agent));
            assertEquals(id[0], seen[0], sent65[0]);
            // A final RpcHandler.get answers the sent request. It must complete without throwing,
            // and nothing else is asserted.
            agent.call("webmethods.ws.RpcHandler", "get", "()V", null, new Object[] {null, "soapRequestData"},
                    new SoapRequestData(sent[0]));
        }
    }

    @Test
    void anOutboundRequestOnlyIsNotReadAndTheInsertionSwitchOffAddsNoHeader() throws Throwable {
        final StandInAgent agent = WebServicesStart.start("webmethods.pbd");
        final SOAPMessage sent = WebServicesStart.message("submitOrder", null);
        // The consumer sends a message carrying the id. _process then runs with Boolean.FALSE as
        // its last argument, and get answers that same message.
        agent.frontend("Frontends|Apps|IS|URLs|Default", () -> WebServicesStart.consumer7(agent, "submitOrder", sent));
        agent.call("com.wm.app.b2b.server.HTTPWebServicesHandler", "_process", "()V", null, new Object[] {
            WebServicesStart.values(new SoapRequestData(sent)), null, null, null, null, null, null, null, Boolean.FALSE},
            null);
        agent.invoke("webmethods.ws.RpcHandler", "get", "()V", null, new Object[] {null, "soapRequestData"},
                () -> { seen[0] = WebServicesStart.incomingId(agent); return new SoapRequestData(sent); });
        // The body found no id, even though the message it received carries one.
        assertNull(seen[0]);
        Properties profile = WebMethodsStart.profile();
        // On a fresh agent with insertion off, the consumer's request must contain no CorID text
        // at all.
        profile.setProperty("com.dorratra.introscope.agent.soapheaderinsertion.enabled", "false");
        StandInAgent off = StandInAgent.start(profile, "webmethods.pbd");
        SOAPMessage request = (SOAPMessage) ValuesEmulator.get(WebServicesStart.consumer7(off, "submitOrder",
                WebServicesStart.message("submitOrder", null)), "soapRequest");
        assertFalse(WebServicesStart.text(request).contains("CorID"), WebServicesStart.text(request));
    }
}
