package TalviVia;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stores the value of each leaf element of a response document in the request's result, under
 * the element's local name.
 */
public class DefaultProcessor {
    public void process(ConnectorRequest request, ResponseDocument src) throws ConnectorException {
        copyValues(request.getResult(), src.getDocument().getDocumentElement());
    }

    static void copyValues(ResultNode result, Element element) {
        boolean leaf = true;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                leaf = false;
                copyValues(result, (Element) child);
            }
        }
        if (leaf) {
            result.put(element.getLocalName() == null ? element.getNodeName() : element.getLocalName(), element.getTextContent());
        }
    }
}
