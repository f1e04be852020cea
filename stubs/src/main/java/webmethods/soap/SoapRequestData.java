/*
 * Plain stand-in of webMethods Integration Server 7/8 (not its code): the SOAP request of a web-service
 * call as the pipeline holds it (soapRequestData; the code names no class for it), over a SAAJ message:
 * its header entries are the message's header elements, its body gives the body elements.
 */
package webmethods.soap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class SoapRequestData {

    /** The request's body. */
    public static class Body {
        private final javax.xml.soap.SOAPBody fBody;

        Body(javax.xml.soap.SOAPBody body) {
            fBody = body;
        }

        public Iterator examineAllBodyElements() {
            List<Object> elements = new ArrayList<Object>();
            for (Iterator i = fBody.getChildElements(); i.hasNext();) {
                Object child = i.next();
                if (child instanceof SOAPBodyElement) {
                    elements.add(child);
                }
            }
            return elements.iterator();
        }
    }

    private final SOAPMessage fMessage;

    public SoapRequestData(SOAPMessage message) {
        fMessage = message;
    }

    public Body getSOAPBody() throws SOAPException {
        return new Body(fMessage.getSOAPBody());
    }

    public Vector getHeaderEntries() throws SOAPException {
        Vector<Object> entries = new Vector<Object>();
        if (fMessage.getSOAPHeader() != null) {
            for (Iterator i = fMessage.getSOAPHeader().examineAllHeaderElements(); i.hasNext();) {
                entries.add(i.next());
            }
        }
        return entries;
    }
}
