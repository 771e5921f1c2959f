/*
 * Immutable record of one message's listing data: uid, subject, date, sender, flags, size, and the
 * gmMsgId, gmThrId and gmLabels texts. Each value is a String except the long size, and the
 * constructor stores every argument as given, so any may be null.
 */
package TalviVia;

/**
 * One message's information.
 */
public class MessageInfo {
    public final String uid;
    public final String subject;
    public final String date;
    public final String from;
    public final String flags;
    public final long size;
    public final String gmMsgId;
    public final String gmThrId;
    public final String gmLabels;

    public MessageInfo(String uid, String subject, String date, String from, String flags, long size, String gmMsgId, String gmThrId,
            String gmLabels) {
        this.uid = uid;
        this.subject = subject;
        this.date = date;
        this.from = from;
        this.flags = flags;
        this.size = size;
        this.gmMsgId = gmMsgId;
        this.gmThrId = gmThrId;
        this.gmLabels = gmLabels;
    }
}
