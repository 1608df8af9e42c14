/*
 * Provides a depth-first walk that hands each element to a visitor, plus lookups for a direct
 * child element and for trimmed text. A visitor signals bad content by throwing XMLParseException,
 * which ends the walk and reaches the caller of traversalNodes.
 */
package com.obririo.lockscreen.gallery;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small helpers over a parsed DOM tree, used to read the image archive's XML.
 */
class XmlUtils {

    /**
     * Called for each element met by traversalNodes, with the element's name.
     */
    interface ITraversalVisitor {
        void visit(String name, Node node) throws XMLParseException;
    }

    /**
     * A checked exception, with an optional cause for wrapping lower-level parse errors.
     */
    static class XMLParseException extends Exception {
        private static final long serialVersionUID = -3188257464417734510L;

        XMLParseException(String detailMessage) {
            super(detailMessage);
        }

        XMLParseException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    private XmlUtils() {
    }

    /**
     * Visits root and then every element below it, depth first in document order. The first
     * exception a visit throws stops the walk.
     */
    static void traversalNodes(Node root, ITraversalVisitor visitor) throws XMLParseException {
        // The root is visited only if it is an element, so passing a Document starts the visits
        // with its children.
        if (root.getNodeType() == Node.ELEMENT_NODE) {
            visitor.visit(root.getNodeName(), root);
        }
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Text, comment and other non-element children are skipped, so the visitor only sees
            // elements. Example: <a><b/><c><d/></c></a> visits a, b, c, d in that order.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                traversalNodes(child, visitor);
            }
        }
    }

    /**
     * The first direct child element named name, or null when there is none.
     */
    static Node getFirstChild(Node node, String name) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only direct children are searched, so a matching grandchild is not found.
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * The text held by the node and its descendants, with surrounding white space removed.
     */
    static String getNodeText(Node node) {
        String text = node.getTextContent();
        // getTextContent returns null for a Document node, which becomes "" here; "  Hello \n"
        // becomes "Hello".
        return text == null ? "" : text.trim();
    }
}
