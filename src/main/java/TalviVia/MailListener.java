package TalviVia;

/**
 * Listener of the mail client's events; each event does nothing unless implemented.
 */
public interface MailListener {
    /** Transfer start. */
    default void onStartTransfer(int direction) {
    }

    /** Transfer end. */
    default void onEndTransfer(int direction) {
    }

    /** Transfer progress: bytes so far, percent of the expected bytes, and the text moved. */
    default void onTransfer(int direction, int bytes, int percent, String text) {
    }

    /** Protocol trail: 0 sent, 1 received, 2 information. */
    default void onTrail(int direction, String text) {
    }

    /** One header. */
    default void onHeader(String name, String value) {
    }

    /** One access right of a mailbox. */
    default void onMailboxAcl(String mailbox, String user, String rights) {
    }

    /** One mailbox of a listing. */
    default void onMailboxList(String mailbox, String delimiter, String flags) {
    }

    /** One message. */
    default void onMessageInfo(String uid, String subject, String date, String from, String flags, long size) {
    }

    /** One part of a message's structure. */
    default void onMessagePart(String partId, long size, String contentType, String fileName, String encoding, String parameters,
            String multipartMode, String id, String disposition) {
    }

    /** A mailbox event of the base. */
    default void onMailboxEvent(String mailboxInfo, int messageId, String uid) {
    }
}
