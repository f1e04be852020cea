/*
 * Plain stand-in of TIBCO BusinessWorks (not its code): a node of an XML tree (document, element,
 * attribute or text). Node is the plain kind of node the engine builds.
 */
package com.tibco.xml.datamodel;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public interface XiNode {

    /** "document", "element", "attribute" or "text". */
    Object getNodeKind();

    String getStringValue();

    ExpandedName getName();

    Iterator getChildren();

    Iterator getAttributes();

    XiNode getNextSibling();

    XiNode getAttribute(ExpandedName name);

    class Node implements XiNode {

        private final String kind;
        private final ExpandedName name;
        private final String value;
        private final List<XiNode> children = new ArrayList<XiNode>();
        private final List<XiNode> attributes = new ArrayList<XiNode>();
        private Node parent;

        public Node(String kind, ExpandedName name, String value) {
            this.kind = kind;
            this.name = name;
            this.value = value;
        }

        public Node appendChild(Node child) {
            child.parent = this;
            children.add(child);
            return this;
        }

        public Node setAttribute(ExpandedName attributeName, String attributeValue) {
            for (int i = 0; i < attributes.size(); i++) {
                if (attributes.get(i).getName().equals(attributeName)) {
                    attributes.remove(i);
                }
            }
            attributes.add(new Node("attribute", attributeName, attributeValue));
            return this;
        }

        public Object getNodeKind() {
            return kind;
        }

        /** Its own text, else its children's text in order. */
        public String getStringValue() {
            if (value != null) {
                return value;
            }
            StringBuilder text = new StringBuilder();
            for (XiNode child : children) {
                text.append(child.getStringValue());
            }
            return text.toString();
        }

        public ExpandedName getName() {
            return name;
        }

        public Iterator getChildren() {
            return new ArrayList<XiNode>(children).iterator();
        }

        public Iterator getAttributes() {
            return new ArrayList<XiNode>(attributes).iterator();
        }

        public XiNode getNextSibling() {
            if (parent == null) {
                return null;
            }
            int index = parent.children.indexOf(this);
            return index + 1 < parent.children.size() ? parent.children.get(index + 1) : null;
        }

        public XiNode getAttribute(ExpandedName attributeName) {
            for (XiNode attribute : attributes) {
                if (attribute.getName().equals(attributeName)) {
                    return attribute;
                }
            }
            return null;
        }

        public String toString() {
            StringBuilder text = new StringBuilder("<").append(name);
            for (XiNode attribute : attributes) {
                text.append(' ').append(attribute.getName()).append("=\"").append(attribute.getStringValue()).append('"');
            }
            return text.append('>').append(value == null ? "" : value).append(children.isEmpty() ? "" : children.toString())
                    .append("</").append(name).append('>').toString();
        }
    }
}
