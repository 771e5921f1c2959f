package TalviVia;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stores the leaf values of a SOAP envelope's body in the request's result; the header is left out.
 */
public class SoapProcessor extends DefaultProcessor {
    @Override
    public void process(ConnectorRequest request, ResponseDocument src) throws ConnectorException {
        Element envelope = src.getDocument().getDocumentElement();
        for (Node child = envelope.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && "Body".equals(child.getLocalName())) {
                copyValues(request.getResult(), (Element) child);
            }
        }
    }
}
