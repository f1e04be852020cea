/*
 * Plain stand-in of TIBCO's XML library (not its code): a node of an XML tree (a document, fragment,
 * element, attribute or text) with its name, its text and its nodes; its attributes are the nodes
 * of kind "attribute", its children the others, and its next sibling the child after it in its parent.
 */
package com.tibco.xml.datamodel;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XiNode {

    private final String kind;
    private final ExpandedName name;
    private final String value;
    private final List<XiNode> children = new ArrayList<XiNode>();
    private final List<XiNode> attributes = new ArrayList<XiNode>();
    private XiNode parent;

    public XiNode(String kind, ExpandedName name, String value, XiNode... nodes) {
        this.kind = kind;
        this.name = name;
        this.value = value;
        for (XiNode node : nodes) {
            node.parent = this;
            ("attribute".equals(node.kind) ? attributes : children).add(node);
        }
    }

    public String getNodeKind() {
        return kind;
    }

    public ExpandedName getName() {
        return name;
    }

    public String getStringValue() {
        return value;
    }

    public Iterator getChildren() {
        return children.iterator();
    }

    public Iterator getAttributes() {
        return attributes.iterator();
    }

    public XiNode getNextSibling() {
        if (parent == null || !parent.children.contains(this)) {
            return null;
        }
        int index = parent.children.indexOf(this) + 1;
        return index < parent.children.size() ? parent.children.get(index) : null;
    }

    public String toString() {
        StringBuilder text = new StringBuilder(kind).append(name == null ? "" : " " + name).append('[');
        text.append(value == null ? "" : value);
        for (XiNode node : attributes) {
            text.append(' ').append(node);
        }
        for (XiNode node : children) {
            text.append(' ').append(node);
        }
        return text.append(']').toString();
    }
}
