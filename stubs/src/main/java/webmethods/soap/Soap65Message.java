/*
 * Plain stand-in of webMethods Integration Server 6.5 (not its code): a SOAP message as 6.5's pipeline
 * holds it (soapData, soapRequestData, soapResponseData; the code names no class for it), made from the
 * envelope's XML text. Its header and body entries give their qualified names and nodes; a header block
 * added goes into the envelope's header.
 */
package webmethods.soap;

import com.wm.app.b2b.server.SOAPBlock;
import com.wm.lang.xml.Node;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class Soap65Message {

    /** A header or body entry. */
    public static class Entry {
        private final Element fElement;

        Entry(Element element) {
            fElement = element;
        }

        public QName getQName() {
            return new QName(fElement.getNamespaceURI(), fElement.getLocalName());
        }

        public Node getNode() {
            return new Node(fElement);
        }
    }

    /** An entry's namespace and local name. */
    public static class QName {
        private final String fNamespace;
        private final String fLocalName;

        QName(String namespace, String localName) {
            fNamespace = namespace;
            fLocalName = localName;
        }

        public String getNamespace() {
            return fNamespace;
        }

        public String getNamespaceName() {
            return fNamespace;
        }

        public String getLocalName() {
            return fLocalName;
        }
    }

    private final Document fDocument;

    public Soap65Message(String envelope) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        fDocument = factory.newDocumentBuilder().parse(new InputSource(new StringReader(envelope)));
    }

    public void addHeader(SOAPBlock block) throws Exception {
        Element header = part("Header");
        if (header == null) {
            Element envelope = fDocument.getDocumentElement();
            header = fDocument.createElementNS(envelope.getNamespaceURI(), envelope.getPrefix() == null ? "Header"
                    : envelope.getPrefix() + ":Header");
            envelope.insertBefore(header, envelope.getFirstChild());
        }
        Document parsed = new Soap65Message(block.toString()).fDocument;
        header.appendChild(fDocument.importNode(parsed.getDocumentElement(), true));
    }

    public Vector getHeaderEntries() {
        return entries(part("Header"));
    }

    /** The header entries whose mustUnderstand attribute is 1 or true. */
    public Node[] getHeaderMustUnderstandNodes() {
        List<Node> nodes = new ArrayList<Node>();
        for (Object entry : getHeaderEntries()) {
            String value = ((Entry) entry).fElement.getAttributeNS(fDocument.getDocumentElement().getNamespaceURI(),
                    "mustUnderstand");
            if ("1".equals(value) || "true".equals(value)) {
                nodes.add(((Entry) entry).getNode());
            }
        }
        return nodes.toArray(new Node[0]);
    }

    public Vector getBodyEntries() {
        return entries(part("Body"));
    }

    public Node[] getBodyNodes() {
        Vector entries = getBodyEntries();
        Node[] nodes = new Node[entries.size()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = ((Entry) entries.get(i)).getNode();
        }
        return nodes;
    }

    /** The envelope's XML text. */
    public String toString() {
        try {
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(fDocument), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    private Element part(String localName) {
        Element envelope = fDocument.getDocumentElement();
        for (org.w3c.dom.Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Vector entries(Element part) {
        Vector<Entry> entries = new Vector<Entry>();
        for (org.w3c.dom.Node n = part == null ? null : part.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                entries.add(new Entry((Element) n));
            }
        }
        return entries;
    }
}
