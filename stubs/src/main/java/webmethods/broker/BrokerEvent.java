/*
 * Plain stand-in of the webMethods Broker client (not its code): an event to publish, whose native event
 * sets the fields of the envelope it is built on (the envelope the subscriber finds under "_env").
 */
package webmethods.broker;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class BrokerEvent {

    private final NativeEvent native_event;

    public BrokerEvent(IData envelope) {
        native_event = new NativeEvent(envelope);
    }

    public static class NativeEvent {

        private final IData fEnvelope;

        NativeEvent(IData envelope) {
            fEnvelope = envelope;
        }

        public void setField(String name, short type, Object value, boolean envelopeField) {
            ValuesEmulator.put(fEnvelope, name, value);
        }
    }
}
