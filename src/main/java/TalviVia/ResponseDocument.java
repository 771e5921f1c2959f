/*
 * Parses XML from a stream or a string into a namespace-aware DOM, or wraps a DOM it is given, and
 * tags SOAP envelopes. If the root element is named Envelope and its namespace URI contains
 * "soap", that URI is kept under the "@soap" attribute. Any parse failure becomes a
 * ConnectorException.
 */
package TalviVia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A parsed XML response with attributes: "@soap" holds the envelope's namespace when the document
 * is a SOAP envelope.
 */
public class ResponseDocument {
    private Document document;
    private final Map<String, String> attributes = new HashMap<>();

    public ResponseDocument(Document document) {
        this.document = document;
        Element root = document.getDocumentElement();
        String ns = root.getNamespaceURI();
        // The local name is only set in a namespace-aware DOM, so a DOM built without namespaces
        // is never tagged. An Envelope with no namespace is not tagged either.
        if ("Envelope".equals(root.getLocalName()) && ns != null && ns.contains("soap")) {
            attributes.put("@soap", ns);
        }
    }

    public ResponseDocument(InputStream in) throws ConnectorException {
        this(parse(in));
    }

    public ResponseDocument(String xml) throws ConnectorException {
        // The text is converted to UTF-8 bytes first, so the parser reads bytes rather than
        // characters.
        this(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static Document parse(InputStream in) throws ConnectorException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }

    public Document getDocument() {
        return document;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
