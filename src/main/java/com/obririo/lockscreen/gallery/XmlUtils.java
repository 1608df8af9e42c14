package com.obririo.lockscreen.gallery;
// SKELETON: replace with the real class.
import org.w3c.dom.Node;
class XmlUtils {
    interface ITraversalVisitor { void visit(String name, Node node) throws XMLParseException; }
    static class XMLParseException extends Exception {
        XMLParseException(String m) { super(m); }
        XMLParseException(String m, Throwable t) { super(m, t); }
    }
    static void traversalNodes(Node root, ITraversalVisitor v) throws XMLParseException {}
    static Node getFirstChild(Node n, String name) { return null; }
    static String getNodeText(Node n) { return null; }
}
