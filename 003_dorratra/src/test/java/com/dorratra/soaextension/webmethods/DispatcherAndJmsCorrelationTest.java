/*
 * Checks that the correlation id Messaging's helpers write into step pipelines, dispatcher
 * envelopes, JMS properties and session values is the calling thread's current id. The first test
 * runs inside a frontend with each blame stack and compares every write with currentId() right
 * after the call that made it. The second checks that a process-transition message gets no id. It
 * also checks that dispatchStep80 writes into its first pipeline argument, or into the second one
 * when the first is null.
 */
package com.dorratra.soaextension.webmethods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.util.HashMap;

import javax.jms.Destination;
import javax.jms.Message;

import org.junit.jupiter.api.Test;

import standin.StandInAgent;
import standin.ThreadState;

/** The thread's correlation id goes into dispatched steps, dispatcher messages, JMS messages and session values. */
class DispatcherAndJmsCorrelationTest {

    static final String kFrontend = "Frontends|Apps|IS|URLs|Default";

    /** The thread's id of the outgoing call it opened last. */
    static String currentId() {
        // The format is the transaction id, a colon and the count of open outgoing calls, for
        // example "T" with 3 calls gives "T:3". It is compared right after each call so that it
        // reflects the call just made.
        return ThreadState.get().getTransactionId() + ":" + ThreadState.get().getOpenOutgoingCalls();
    }

    static Object env(Messaging.DispatcherMessage message) {
        // The id lies under "CorID" inside the IData held at "_env" in the message's data.
        return ValuesEmulator.get((IData) ValuesEmulator.get(message.getData(), "_env"), "CorID");
    }

    @Test
    void stepsMessagesJmsSendsAndSessionInvokesCarryTheThreadsIdOnBothBlameStacks() throws Throwable {
        for (final String directives : new String[] {"webmethods-classic.pbd", "webmethods.pbd"}) {
            final StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), directives);
            agent.frontend(kFrontend, () -> {
                IData pipeline = IDataFactory.create();
                Messaging.dispatchStep(agent, pipeline);
                assertEquals(currentId(), ValuesEmulator.get(pipeline, "CorID"), directives);
                // The TxnTraceId the tracer sets as an outgoing parameter must be what the
                // outgoing call carries as CallerTxnTraceId.
                assertEquals(agent.IAgent_getComponentTracer().getCrossProcessDataCache().getStringParamOut("TxnTraceId"),
                        agent.outgoing().get("CallerTxnTraceId"), directives);
                Messaging.DispatcherMessage shipping = Messaging.dispatcherMessage(agent, "orders:ship");
                assertEquals(currentId(), env(shipping), directives);
                // The message starts with an empty property map, so a CorID property found after
                // the send was set by the send.
                Message message = Messaging.jmsMessage(new Destination() { }, new HashMap<String, String>());
                Messaging.jmsSend(agent, new Destination() { }, message);
                assertEquals(currentId(), message.getStringProperty("CorID"), directives);
                Messaging.Values values = new Messaging.Values();
                Messaging.sessionInvoke(agent, "orders:receive", message, values);
                // The session invoke must put the id into the values passed to it, not into the
                // message.
                assertEquals(currentId(), values.get("CorID"), directives);
                return null;
            });
        }
    }

    @Test
    void aProcessTransitionMessageGetsNoIdAndAnIs8StepItsEighthOrElseNinthArgument() throws Throwable {
        for (final String directives : new String[] {"webmethods-classic.pbd", "webmethods.pbd"}) {
            final StandInAgent agent = StandInAgent.start(WebMethodsStart.profile(), directives);
            // A ProcessTransitionVol dispatcher message must carry no CorID.
            assertNull(env(Messaging.dispatcherMessage(agent, "wm.prt.dispatch:ProcessTransitionVol")), directives);
            IData eighth = IDataFactory.create();
            IData ninth = IDataFactory.create();
            // When the eighth argument is given, only it gets the id and the ninth stays without
            // one.
            Messaging.dispatchStep80(agent, eighth, ninth);
            assertEquals(currentId(), ValuesEmulator.get(eighth, "CorID"), directives);
            assertNull(ValuesEmulator.get(ninth, "CorID"), directives);
            // With a null eighth argument, the id goes to the ninth instead.
            Messaging.dispatchStep80(agent, null, ninth);
            assertEquals(currentId(), ValuesEmulator.get(ninth, "CorID"), directives);
        }
    }
}
