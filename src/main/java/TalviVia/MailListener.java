package TalviVia;

/**
 * Listener of the mail client's events; each event does nothing unless implemented.
 */
public interface MailListener {
    /** Transfer start. */
    default void a(int direction) {
    }

    /** Transfer end. */
    default void b(int direction) {
    }

    /** Transfer progress: bytes so far, percent of the expected bytes, and the text moved. */
    default void a(int direction, int bytes, int percent, String text) {
    }

    /** Protocol trail: 0 sent, 1 received, 2 information. */
    default void a(int direction, String text) {
    }

    /** One header. */
    default void a(String name, String value) {
    }

    /** One access right of a mailbox. */
    default void a(String mailbox, String user, String rights) {
    }

    /** One mailbox of a listing. */
    default void b(String mailbox, String delimiter, String flags) {
    }

    /** One message. */
    default void a(String uid, String subject, String date, String from, String flags, long size) {
    }

    /** One part of a message's structure. */
    default void a(String partId, long size, String contentType, String fileName, String encoding, String parameters,
            String multipartMode, String id, String disposition) {
    }

    /** A mailbox event of the base. */
    default void a(String mailboxInfo, int messageId, String uid) {
    }
}
