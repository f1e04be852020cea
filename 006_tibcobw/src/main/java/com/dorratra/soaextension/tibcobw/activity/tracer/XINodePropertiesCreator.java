/*
 * Turns a tree of data nodes into flat component-tracer parameters, reaching each node only
 * through reflection. interpretXINode dispatches on the node-kind text. A document walks its
 * following siblings, while an element or an attribute adds a parameter named "prefix - localName"
 * holding the node's string value. Documents, elements and fragments then recurse into their
 * children, and every node has its attributes handled. The prefix starts as "Root" and becomes the
 * element's "name - value" text for its descendants. Method handles are looked up on first use and
 * cached, most of them in static fields shared by all instances.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public class XINodePropertiesCreator {
	private static final String HEADER = "Header";
	private static final String ROOT = "Root";
	protected static final String DOCUMENT = "document";
	protected static final String ELEMENT = "element";
	protected static final String ATTRIBUTE = "attribute";
	protected static final String TEXT = "text";
	protected static final String NAMESPACE = "namespace";
	protected static final String PROCESSING = "processing-instruction";
	protected static final String COMMENT = "comment";
	protected static final String FRAGMENT = "fragment";
	/**
	 * Static caches, each filled from the class of the first object that reaches its lookup and
	 * reused for every later node. getLocalNameMethod is shared by element names and attribute
	 * names alike.
	 */
	private static Method getNextSiblingMethod;
	private static Method getElementNameMethod;
	private static Method getLocalNameMethod;
	private static Method elementGetStringValueMethod;
	private static Method getAttributeNameMethod;
	private static Method attributeGetStringValueMethod;
	private static Method getChildrenMethod;
	/**
	 * Unlike the other caches, this one is held per instance.
	 */
	private Method getAttributesMethods;
	/**
	 * Used both as the fallback element name and as the node kind when that cannot be read. It
	 * matches none of the kind constants, so a node of unreadable kind only has its attributes
	 * handled.
	 */
	private static final String ELEMENT_NAME = "Not defined";
	
	private static Method getGetNextSiblingMethod() {
		return getNextSiblingMethod;
	}
	private static void setGetNextSiblingMethod(Method getNextSiblingMethod) {
		XINodePropertiesCreator.getNextSiblingMethod = getNextSiblingMethod;
	}
	private static Method getGetElementNameMethod() {
		return getElementNameMethod;
	}
	private static void setGetElementNameMethod(Method getElementNameMethod) {
		XINodePropertiesCreator.getElementNameMethod = getElementNameMethod;
	}
	private static Method getGetLocalNameMethod() {
		return getLocalNameMethod;
	}
	private static void setGetLocalNameMethod(Method getLocalNameMethod) {
		XINodePropertiesCreator.getLocalNameMethod = getLocalNameMethod;
	}
	private static Method getGetAttributeNameMethod() {
		return getAttributeNameMethod;
	}
	private static void setGetAttributeNameMethod(Method getAttributeNameMethod) {
		XINodePropertiesCreator.getAttributeNameMethod = getAttributeNameMethod;
	}
	private static Method getAttributeGetStringValueMethod() {
		return attributeGetStringValueMethod;
	}
	private static void setAttributeGetStringValueMethod(
			Method attributeGetStringValueMethod) {
		XINodePropertiesCreator.attributeGetStringValueMethod = attributeGetStringValueMethod;
	}
	private static Method getGetChildrenMethod() {
		return getChildrenMethod;
	}
	private static void setGetChildrenMethod(Method getChildrenMethod) {
		XINodePropertiesCreator.getChildrenMethod = getChildrenMethod;
	}
	private static Method getElementGetStringValueMethod() {
		return elementGetStringValueMethod;
	}
	private static void setElementGetStringValueMethod(
			Method elementGetStringValueMethod) {
		XINodePropertiesCreator.elementGetStringValueMethod = elementGetStringValueMethod;
	}
	/**
	 * Any failure anywhere in the walk stops it. Parameters added before the failure stay, and the
	 * node's whole text is added under "Exception content"; a failure there is only logged.
	 */
	public void extractXINode(Object xiNodeData, IModuleFeedbackChannel moduleFeedback, ComponentTracer componentTracer){
        try {
        	interpretXINode(xiNodeData, moduleFeedback,componentTracer,ROOT);
        } catch (Exception e) {
        	moduleFeedback.error("Error extracting Exception Parameters");
			moduleFeedback.error(e);
        	try {
				componentTracer.addExtraParameter("Exception content", xiNodeData.toString());
			} catch (Exception e2) {
				moduleFeedback.error("Error reporting Exception Parameters");
				moduleFeedback.error(e2);
			}
        }
    }
    
	private void interpretXINode(Object xiNodeData, IModuleFeedbackChannel moduleFeedback, ComponentTracer componentTracer, String lastComponent) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String nodeKind = extractNodeKind(xiNodeData, moduleFeedback);
		// Stays "Root" for every kind except element, so the children and attributes of a document
		// or fragment get "Root" as their prefix.
		String elementName = ROOT;
		if(nodeKind.equals(DOCUMENT)) {
			extractDocumentData(xiNodeData, moduleFeedback, componentTracer, lastComponent);
			
		} else if(nodeKind.equals(ELEMENT)) {
			elementName = extractElementData(xiNodeData, componentTracer, lastComponent);
			// The returned "name - value" text becomes the prefix for descendants. For example, an
			// element named Order with value 42 under Root adds "Root - Order" = "42" and passes
			// "Order - 42" to its children. Any name starting with "Header" collapses the prefix
			// to just "Header".
			if(elementName.startsWith(HEADER)) {
				elementName = HEADER;
			}
			
		} else if(nodeKind.equals(ATTRIBUTE)) {
			extractAttribute(xiNodeData, componentTracer, lastComponent);
		}
		
		if(nodeKind.equals(DOCUMENT) || nodeKind.equals(ELEMENT) || nodeKind.equals(FRAGMENT)) {
			extractChildren(xiNodeData, moduleFeedback, componentTracer, elementName);
		}
		// Runs for every node kind, including attributes and nodes of unknown kind, with the same
		// prefix the children receive.
		handleAttributes(xiNodeData, moduleFeedback, componentTracer, elementName);
		
	}
	
	private void handleAttributes(Object xiNodeObject, IModuleFeedbackChannel moduleFeedback, ComponentTracer componentTracer, String lastComponent) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (getAttributesMethods == null) {
			getAttributesMethods = xiNodeObject.getClass().getMethod(
					"getAttributes");
			getAttributesMethods.setAccessible(true);
		}
		// Each attribute is interpreted as a node of its own, so it reaches extractAttribute
		// through its node kind.
		Iterator attributeIterator = (Iterator) getAttributesMethods.invoke(xiNodeObject);
		while (attributeIterator.hasNext()) {
			Object object = attributeIterator.next();
			interpretXINode(object, moduleFeedback, componentTracer, lastComponent);
		} 
	}
	
	private void extractChildren(Object xiNodeData, IModuleFeedbackChannel moduleFeedback, ComponentTracer componentTracer, String lastComponent) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (getGetChildrenMethod() == null) {
			setGetChildrenMethod(xiNodeData.getClass().getMethod("getChildren"));
			getChildrenMethod.setAccessible(true);
		}
		// Children are interpreted recursively with the prefix chosen by the caller, so the
		// recursion depth follows the depth of the tree.
		Iterator iterator = (Iterator) getChildrenMethod.invoke(xiNodeData);
		while (iterator.hasNext()) {
			Object children = iterator.next();
			interpretXINode(children, moduleFeedback,componentTracer, lastComponent);
		} 
	}
	
	private void extractAttribute(Object attribute, ComponentTracer componentTracer, String lastComponent) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {		
		if (getGetAttributeNameMethod() == null) {
			setGetAttributeNameMethod(attribute.getClass().getMethod("getName"));
			getAttributeNameMethod.setAccessible(true);
		}

		// A null name or a blank local name leaves "Not defined" as the name part.
		String elementName = ELEMENT_NAME;
		Object elementNameObject = getAttributeNameMethod.invoke(attribute);
		if (elementNameObject != null) {
			if (getGetLocalNameMethod() == null) {
				setGetLocalNameMethod(elementNameObject.getClass().getMethod("getLocalName"));
				getLocalNameMethod.setAccessible(true);
			}
			String receivedName = (String) getLocalNameMethod.invoke(elementNameObject);
			if(!(receivedName == null || receivedName.trim().equals(""))) {
				elementName = receivedName;
			}
		}
		if (getAttributeGetStringValueMethod() == null) {
			setAttributeGetStringValueMethod(attribute.getClass().getMethod("getStringValue"));
			attributeGetStringValueMethod.setAccessible(true);
		}
			
		String value = (String) attributeGetStringValueMethod.invoke(attribute);
		// A blank or null value adds no parameter.
		if (!(value == null || value.trim().equals(""))) {
			componentTracer.addExtraParameter(lastComponent + " - " + elementName,value);
		}
	}
	
	private String extractElementData(Object element, ComponentTracer componentTracer, String lastComponent) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {		
		if (getGetElementNameMethod() == null) {
			setGetElementNameMethod(element.getClass().getMethod("getName"));
			getElementNameMethod.setAccessible(true);
		}

		String elementName = ELEMENT_NAME;
		Object elementNameObject = getElementNameMethod.invoke(element);
		if (elementNameObject != null) {
			if (getGetLocalNameMethod() == null) {
				setGetLocalNameMethod(elementNameObject.getClass().getMethod("getLocalName"));
				getLocalNameMethod.setAccessible(true);
			}
			String receivedName = (String) getLocalNameMethod.invoke(elementNameObject);
			if(!(receivedName == null || receivedName.trim().equals(""))) {
				elementName = receivedName;
			}
		}
		if (getElementGetStringValueMethod() == null) {
			setElementGetStringValueMethod(element.getClass().getMethod("getStringValue"));
			elementGetStringValueMethod.setAccessible(true);
		}
			
		String value = (String) elementGetStringValueMethod.invoke(element);
		if (!(value == null || value.trim().equals(""))) {
			componentTracer.addExtraParameter(lastComponent + " - " + elementName,value);
		}
		// Returned even when the value was blank or null. In the null case, string concatenation
		// makes the prefix read "name - null".
		return elementName + " - " + value;
	}
	

    
    private void extractDocumentData(Object document, IModuleFeedbackChannel moduleFeedback, ComponentTracer componentTracer, String lastComponent) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    		if (getGetNextSiblingMethod() == null) {
    			setGetNextSiblingMethod(document.getClass().getMethod("getNextSibling"));
    			getNextSiblingMethod.setAccessible(true);
    		}
    		// Starts from the document itself but interprets only the nodes after it, stopping at
    		// the first null sibling. The document's own children are walked separately by
    		// interpretXINode.
    		Object nextSibling = document;
    		do {
        		nextSibling = getNextSiblingMethod.invoke(nextSibling);
    			if(nextSibling != null) {
        			interpretXINode(nextSibling, moduleFeedback, componentTracer, lastComponent);
        		}
        	} while (nextSibling != null);
    }

    /**
     * Returns the kind's toString text, which is compared against the constants above. A null kind
     * or any reflective failure yields "Not defined", and a failure is also logged. Unlike the
     * other lookups, this one is redone for every node rather than cached.
     */
    private String extractNodeKind(Object xiNodeData, IModuleFeedbackChannel moduleFeedback) {
        try {
	        	Method getNodeKindMethod = xiNodeData.getClass().getMethod("getNodeKind");
			    Object nodeKind = getNodeKindMethod.invoke(xiNodeData);
			    if (nodeKind == null) {
			    	return ELEMENT_NAME;
			    } else {
			    	return nodeKind.toString();
			    }
        } catch (Exception e) {
        	moduleFeedback.error("Error extracting Node Kind");
			moduleFeedback.error(e);
        }
    	return ELEMENT_NAME;
    }

	
}
