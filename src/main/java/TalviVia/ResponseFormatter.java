/*
 * Serializes the response DOM unchanged through an identity transformer into the request's
 * responseWriter, then flushes it so buffered text reaches the stream. Any failure becomes a
 * ConnectorException.
 */
package TalviVia;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes a response document as XML to the request's response stream.
 */
public class ResponseFormatter {
    public void format(ConnectorRequest request, ResponseDocument src) throws ConnectorException {
        try {
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(src.getDocument()), new StreamResult(request.responseWriter));
            request.responseWriter.flush();
        } catch (Exception e) {
            throw new ConnectorException(e);
        }
    }
}
