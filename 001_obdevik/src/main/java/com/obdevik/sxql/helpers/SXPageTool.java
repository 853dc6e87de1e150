package com.obdevik.sxql.helpers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class has a set of tools for manipulating  
 * ready SXPage document before rendering to the output
 */
public final class SXPageTool {

	/* appends the child element with a text value to the first parent element */
	/* parent type is the name of the parent elements */
	public static void appendElement(Document xmlDoc,
			String parentType, String childType, String childValue) {

		if (xmlDoc == null) {
			return;
		}
		if (parentType == null || childType == null || childValue == null) {
			return;
		}

		// Only the first parent in document order gets the child; later parents are left
		// unchanged.
		Node parent = xmlDoc.getElementsByTagName(parentType).item(0);
		if (parent == null) {
			return;
		}
		Element newElement = xmlDoc.createElement(childType);
		// The text is stored trimmed, so leading and trailing blanks are lost.
		newElement.appendChild(xmlDoc.createTextNode(childValue.trim()));
		parent.appendChild(newElement);
	}

	/* appends empty child element to the first parent element */
	public static void appendElement(Document xmlDoc,
			String parentType, String childType) {

		if (xmlDoc == null) {
			return;
		}

		if (parentType == null || childType == null) {
			return;
		}

		Node parent = xmlDoc.getElementsByTagName(parentType).item(0);

		if (parent == null) {
			return;
		}

		Element newElement = xmlDoc.createElement(childType);
		parent.appendChild(newElement);
	}

	/* returns the value of the "first" element of the given type */
	/* maybe null */
	public static String getElementValue(Document xmlDoc, String elementName) {
		if (xmlDoc == null || elementName == null) {
			return null;
		}
		String result = null;
		Node element = xmlDoc.getElementsByTagName(elementName).item(0);
		// Only the first child's value is read; an element whose first child is itself an element
		// gives null, and text split over several nodes returns just its first piece.
		if (element != null && element.getNodeType() == Node.ELEMENT_NODE
				&& element.getFirstChild() != null && element.getFirstChild().getNodeValue() != null) {
			result = new String(element.getFirstChild().getNodeValue());
		}
		return result;
	}

	/* removes all attributes with the given name from xml source data */
	public static void deleteAttributes(Document xmlDoc,
			String elementName, String attrName) {

		if (xmlDoc == null) {
			return;
		}
		if (elementName == null || attrName == null) {
			return;
		}

		NodeList elements = xmlDoc.getElementsByTagName(elementName);
		// Removing attributes does not change which elements match the tag, so caching the length
		// of the live list is fine.
		int elementsLength = elements.getLength();
		for (int i = 0; i < elementsLength; i++) {
			Node element = elements.item(i);
			if (element.getNodeType() == Node.ELEMENT_NODE) {
				((Element) element).removeAttribute(attrName);
			}
		}
	}

	/* sets the elements's attribute */
	/* if elements has no such attribute it sets it */
	public static void setElementAttribute(Document xmlDoc,
			String parentType, String attribName, String attribValue) {

		if (xmlDoc == null) {
			return;
		}
		if (parentType == null || attribName == null) {
			return;
		}

		Node parent = xmlDoc.getElementsByTagName(parentType).item(0);
		if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {

			/* adds the given attribute even if it has been exist before */
			((Element) parent).setAttribute(attribName, attribValue.trim());
		}
	}

	/* this method searches elements starting with the first element */
	/* and update the elemnet attribute based on the given condition */
	public static void setAttribute(Document xmlDoc, String elementName,
			String condAttrName, String condAttrValue,
			String attrName, String attrValue) {

		if (xmlDoc == null) {
			return;
		}
		if (elementName == null || condAttrName == null
				|| attrName == null) {
			return;
		}

		NodeList elements = xmlDoc.getElementsByTagName(elementName);
		int elementsLength = elements.getLength();
		for (int i = 0; i < elementsLength; i++) {
			Node element = elements.item(i);
			if (element.getNodeType() == Node.ELEMENT_NODE) {

				// A missing attribute reads as "", so condAttrValue "" matches elements without
				// it, and a null condAttrValue never matches.
				if (((Element) element).getAttribute(condAttrName).equals(
						condAttrValue)) {

					((Element) element).setAttribute(attrName, attrValue);
				}
			}
		}
	}

	/* removes all elements with the type elementName */
	public static void deleteElements(Document xmlDoc, String elementName) {

		// xmlDoc and elementName must not be null; nothing here checks them.
		NodeList listOfElements = xmlDoc.getElementsByTagName(elementName);

		if (listOfElements.getLength() == 0) {
			return;
		}

		// The list is live, so the first match is always removed and the lookup is repeated;
		// recursion depth equals the number of matches, and nested matches go with their ancestor.
		Node parent = listOfElements.item(0);
		parent.getParentNode().removeChild(parent);

		deleteElements(xmlDoc, elementName);
	}

	/* removes all childs sub-nodes from the first parent element */
	public static void deleteChilds(Document xmlDoc, String parentType) {

		NodeList parents = xmlDoc.getElementsByTagName(parentType);

		if (parents.getLength() == 0) {
			return;
		}

		Node parent = parents.item(0);
		NodeList childs = parent.getChildNodes();
		if (childs.getLength() == 0) {
			return;
		}
		// Removes one child per call, so stack depth grows with the number of children.
		parent.removeChild(childs.item(0));
		deleteChilds(xmlDoc, parentType);
	}

	/*
	 * appends all elements from the source document to the given parent
	 * element. Source document may have only single root element with any
	 * nested subelements
	 */
	public static void appendElements(Document desDoc, String parentType,
			Document sourceDoc, String sourceRoot) {

		// Both the parent and the source root must exist, or the calls below throw.
		Node parent = desDoc.getElementsByTagName(parentType).item(0);
		Node root = sourceDoc.getElementsByTagName(sourceRoot).item(0);

		NodeList childs = root.getChildNodes();
		int childsLength = childs.getLength();

		for (int i = 0; i < childsLength; i++) {
			// Deep copy into the destination; the source stays intact, so its child list keeps its
			// length while looping.
			Node node = desDoc.importNode(childs.item(i), true);
			parent.appendChild(node);
		}
	}
}
