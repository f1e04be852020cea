/*
 * Plain stand-in of webMethods Integration Server (not its code): a node of a parsed XML document (6.5's
 * SOAP messages), over the JDK's DOM node. Blank text between elements is not a child; a text node's
 * string is its text.
 */
package com.wm.lang.xml;

import com.wm.util.Name;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

public class Node {

    private final org.w3c.dom.Node fNode;

    public Node(org.w3c.dom.Node node) {
        fNode = node;
    }

    public String getLocalName() {
        return fNode.getLocalName() != null ? fNode.getLocalName() : fNode.getNodeName();
    }

    public Node getFirstChild() {
        return wrap(fNode.getFirstChild());
    }

    /** The child that follows the given child of this node, or null. */
    public Node getNextSiblingOfChild(Node child) {
        return child == null || child.fNode.getParentNode() != fNode ? null : wrap(child.fNode.getNextSibling());
    }

    /** The value of the attribute (namespace null: an unqualified attribute), or null. */
    public String getAttributeValue(Name namespace, Name localName) {
        if (!(fNode instanceof Element)) {
            return null;
        }
        Attr attribute = ((Element) fNode).getAttributeNodeNS(namespace == null ? null : namespace.toString(),
                localName.toString());
        return attribute == null ? null : attribute.getValue();
    }

    public String toString() {
        return fNode.getTextContent();
    }

    private static Node wrap(org.w3c.dom.Node node) {
        while (node != null && node.getNodeType() == org.w3c.dom.Node.TEXT_NODE && node.getNodeValue().trim().isEmpty()) {
            node = node.getNextSibling();
        }
        return node == null ? null : new Node(node);
    }
}
