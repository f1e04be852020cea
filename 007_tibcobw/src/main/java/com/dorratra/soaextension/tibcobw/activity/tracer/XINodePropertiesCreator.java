/*
 * Walks an XiNode tree by reflection and records each non-blank element and attribute value as an
 * extra parameter on a ComponentTracer, keyed "<parent label> - <local name>". extractXINode
 * starts the walk. interpretXINode dispatches on the text of getNodeKind: document, element and
 * fragment nodes have their children walked, every node has its attributes walked, and documents
 * also walk their following siblings. Method handles are resolved from the first object that
 * reaches them and then cached, shared statically except getAttributesMethods, which is per
 * instance. Any failure stops the walk but keeps the parameters already added.
 */
package com.dorratra.soaextension.tibcobw.activity.tracer;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * Class to create the tree like structure of the input and output data that are XINode objects.
 */
public class XINodePropertiesCreator {
	
	private static final String HEADER = "Header";
	private static final String ROOT = "Root";
	/**
	 * Matched with equals against getNodeKind().toString(), so the walk depends on those exact
	 * texts.
	 */
	protected static final String DOCUMENT = new String("document");
	protected static final String ELEMENT = new String("element");
	protected static final String ATTRIBUTE = new String("attribute");
	protected static final String TEXT = new String("text");
	protected static final String NAMESPACE = new String("namespace");
	protected static final String PROCESSING = new String("processing-instruction");
	protected static final String COMMENT = new String("comment");
	protected static final String FRAGMENT = new String("fragment");
	
	
	/**
	 * Each handle is resolved on the class of the first object that reaches its call and reused
	 * for all later nodes, which must share that method.
	 */
	private static Method getNextSiblingMethod;
	private static Method getElementNameMethod;
	private static Method getLocalNameMethod;
	private static Method elementGetStringValueMethod;
	private static Method getAttributeNameMethod;
	private static Method attributeGetStringValueMethod;
	private static Method getChildrenMethod;
	private Method getAttributesMethods;

	public XINodePropertiesCreator() {
	}

	/**
	 * Catches Throwable so that no failure escapes to the caller. Instead, the node's whole
	 * toString is recorded under "Exception content".
	 */
	public void extractXINode(Object xiNodeData, IModuleFeedbackChannel moduleFeedback, ComponentTracer componentTracer) {
		try{
			interpretXINode(xiNodeData, moduleFeedback, componentTracer, ROOT);
		} catch  (Throwable e){
			moduleFeedback.error("Error extracting Exception Parameters");
			moduleFeedback.error(e);
			try{
				componentTracer.addExtraParameter("Exception content", xiNodeData.toString());
			} catch (Throwable e2){
				moduleFeedback.error("Error reporting Exception Parameters");
				moduleFeedback.error(e2);
			}
		}
	}

	private void interpretXINode(Object xiNodeData, IModuleFeedbackChannel moduleFeedback, ComponentTracer componentTracer, String lastComponent)
			throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		String nodeKind = extractNodeKind(xiNodeData, moduleFeedback);
		// Non-element nodes pass "Root", not lastComponent, to their children and attributes.
		String elementName = ROOT;

		if (nodeKind.equals(DOCUMENT)) {
			extractDocumentData(xiNodeData, moduleFeedback, componentTracer, lastComponent);
		} else if (nodeKind.equals(ELEMENT)) {
			// The returned "<name> - <value>" becomes the label for this element's children and
			// attributes. For example, element "order" with value "42" gives keys such as "order -
			// 42 - id". Any label starting with "Header" collapses to "Header".
			elementName = extractElementData(xiNodeData, componentTracer, moduleFeedback, lastComponent);
			if(elementName.startsWith(HEADER)){
				elementName = HEADER;
			}
		} else if (nodeKind.equals(ATTRIBUTE)) {
			extractAttribute(xiNodeData, componentTracer, lastComponent);
		} else if (nodeKind.equals(TEXT)){
			//the only interesting thing about a Text node is the text itself. 
			//that is extracted by the extractElementData method above
		} else {
			//namespace, processing-instruction and comment are relatively unsignificant for
			//what we are trying to extract
		}
	
		// Text and attribute nodes have no children walked here, but every kind still has its
		// attributes walked below.
		if(nodeKind.equals(DOCUMENT) || nodeKind.equals(ELEMENT) || nodeKind.equals(FRAGMENT) ){
			extractChildren(xiNodeData, moduleFeedback, componentTracer, elementName);
		}
		
		//need to handle Attributes for every Data point. Don't care if this is an ELEMENT or DOCUMENT type
		handleAttributes(xiNodeData, moduleFeedback, componentTracer, elementName);
	}

	private void handleAttributes(Object xiNodeObject, IModuleFeedbackChannel moduleFeedback,
			ComponentTracer componentTracer, String lastComponent) throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if(getAttributesMethods == null){
			getAttributesMethods = xiNodeObject.getClass().getMethod("getAttributes");
			getAttributesMethods.setAccessible(true);
		}
		// The invoked method must return an Iterator; each attribute is interpreted with the
		// current label as its parent.
		Iterator attributeIterator = (Iterator) getAttributesMethods.invoke(xiNodeObject);
		while(attributeIterator.hasNext()){
			Object object = attributeIterator.next();
			interpretXINode(object, moduleFeedback, componentTracer, lastComponent);
		}
	}

	private void extractChildren(Object xiNodeData, IModuleFeedbackChannel moduleFeedback, ComponentTracer componentTracer, String lastComponent) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		if(getChildrenMethod == null){
			getChildrenMethod = xiNodeData.getClass().getMethod("getChildren");
			getChildrenMethod.setAccessible(true);
		}
		Iterator it = (Iterator) getChildrenMethod.invoke(xiNodeData);
		while(it.hasNext()){
			Object children = it.next();
			interpretXINode(children, moduleFeedback, componentTracer, lastComponent);
		}
	}


	private void extractAttribute(Object attribute, ComponentTracer componentTracer, String lastComponent) throws SecurityException,
			NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if(getAttributeNameMethod == null){
			getAttributeNameMethod = attribute.getClass().getMethod("getName");
			getAttributeNameMethod.setAccessible(true);
		}
		// Kept when getName returns null or the local name is blank.
		String elementName = "Not defined";
		Object elementNameObject = getAttributeNameMethod.invoke(attribute);
		if(elementNameObject != null){
			if(getLocalNameMethod == null){
				getLocalNameMethod = elementNameObject.getClass().getMethod("getLocalName");
				getLocalNameMethod.setAccessible(true);
			}
			String receivedName = (String) getLocalNameMethod.invoke(elementNameObject);
			if(receivedName != null && !receivedName.trim().equals("")){
				elementName = receivedName;
			}
		}
		
		if(attributeGetStringValueMethod == null){
			attributeGetStringValueMethod = attribute.getClass().getMethod("getStringValue");
			attributeGetStringValueMethod.setAccessible(true);
		}
		String value = (String) attributeGetStringValueMethod.invoke(attribute);
		// Blank or null values are skipped, so empty attributes add no parameter.
		if(value != null && !value.trim().equals("")){
			componentTracer.addExtraParameter(lastComponent + " - " + elementName, value);
		}
	}

	private String extractElementData(Object element, ComponentTracer componentTracer, IModuleFeedbackChannel moduleFeedback, String lastComponent)
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		if(getElementNameMethod == null){
			getElementNameMethod = element.getClass().getMethod("getName");
			getElementNameMethod.setAccessible(true);
		}
		String elementName = "Not defined";
		Object elementNameObject = getElementNameMethod.invoke(element);
		if(elementNameObject != null){
			if(getLocalNameMethod == null){
				getLocalNameMethod = elementNameObject.getClass().getMethod("getLocalName");
				getLocalNameMethod.setAccessible(true);
			}
			String receivedName = (String) getLocalNameMethod.invoke(elementNameObject);
			if(receivedName != null && !receivedName.trim().equals("")){
				elementName = receivedName;
			}
		}
		
		if(elementGetStringValueMethod == null){
			elementGetStringValueMethod = element.getClass().getMethod("getStringValue");
			elementGetStringValueMethod.setAccessible(true);
		}
		String value = (String) elementGetStringValueMethod.invoke(element);
		if(value != null && !value.trim().equals("")){
			componentTracer.addExtraParameter(lastComponent + " - " + elementName, value);
		}
		// Returned even when the value is null or blank, for example "order - null", so child keys
		// still carry it.
		return elementName + " - " + value;
	}

	private void extractDocumentData(Object document, IModuleFeedbackChannel moduleFeedback, ComponentTracer componentTracer, String lastComponent) throws SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		if(getNextSiblingMethod == null){
			getNextSiblingMethod = document.getClass().getMethod("getNextSibling");
			getNextSiblingMethod.setAccessible(true);
		}
		// Starts from the document's next sibling, not the document itself, and interprets each
		// sibling with the same label until getNextSibling returns null.
		Object nextSibling = document;
		do{
			nextSibling = getNextSiblingMethod.invoke(nextSibling);
			if(nextSibling != null){
				interpretXINode(nextSibling, moduleFeedback, componentTracer, lastComponent);
			}
		} while (nextSibling != null);
	}

	/**
	 * Not cached, so it is looked up on every node. A failure or null kind gives "Not defined",
	 * which matches no kind, so only handleAttributes runs for that node.
	 */
	private String extractNodeKind(Object xiNodeData, IModuleFeedbackChannel moduleFeedback) {
		try {
			Method getNodeKindMethod = xiNodeData.getClass().getMethod("getNodeKind");
			Object nodeKind = getNodeKindMethod.invoke(xiNodeData);
			if (nodeKind == null) {
				return "Not defined";
			} else {
				return nodeKind.toString();
			}
		} catch (Exception e) {
			moduleFeedback.error("Error extracting Node Kind");
			moduleFeedback.error(e);
		}
		return "Not defined";
	}
}
