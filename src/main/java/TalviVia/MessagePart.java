/*
 * Immutable description of one part of a message's structure: partId, size, content type, file
 * name, encoding, parameters, multipartMode, id and disposition. Each is a String except the long
 * size, and the constructor stores the arguments without checks, so any may be null.
 */
package TalviVia;

/**
 * One part of a message's structure.
 */
public class MessagePart {
    public final String partId;
    public final long size;
    public final String contentType;
    public final String fileName;
    public final String encoding;
    public final String parameters;
    public final String multipartMode;
    public final String id;
    public final String disposition;

    public MessagePart(String partId, long size, String contentType, String fileName, String encoding, String parameters,
            String multipartMode, String id, String disposition) {
        this.partId = partId;
        this.size = size;
        this.contentType = contentType;
        this.fileName = fileName;
        this.encoding = encoding;
        this.parameters = parameters;
        this.multipartMode = multipartMode;
        this.id = id;
        this.disposition = disposition;
    }
}
