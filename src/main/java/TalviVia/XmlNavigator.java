/*
 * Moves a cursor through a DOM with XPath. The cursor starts on the root element; hasPath tests a
 * path, moveTo shifts the cursor, and getValue and getName read the node it rests on. Relative
 * paths are evaluated from the current node.
 */
package TalviVia;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A cursor over an XML document. Paths are XPath expressions (1-based indexes); "/" is the root
 * element.
 */
class XmlNavigator {
    private final Document document;
    private final XPath xpath = XPathFactory.newInstance().newXPath();
    private Node current;

    XmlNavigator(Document document) {
        this.document = document;
        this.current = document.getDocumentElement();
    }

    private Node find(String path) {
        // Plain XPath "/" selects the document node rather than the root element, so that path is
        // mapped here.
        if ("/".equals(path)) {
            return document.getDocumentElement();
        }
        try {
            return (Node) xpath.evaluate(path, current, XPathConstants.NODE);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean hasPath(String path) {
        return find(path) != null;
    }

    public void moveTo(String path) throws ProcessingException {
        Node node = find(path);
        if (node == null) {
            throw new ProcessingException(102, "No node at path: " + path);
        }
        current = node;
    }

    /**
     * Returns all descendant text joined, so <a><b>1</b><c>2</c></a> gives 12.
     */
    public String getValue() {
        return current.getTextContent();
    }

    public String getName() {
        return current.getNodeName();
    }
}
