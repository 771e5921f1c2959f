/*
 * Drives ImapClient against a local IMAP server on port 10143 through its full command set. Events
 * records what the client reports through MailListener: the protocol trail, mailbox names, ACL
 * entries and header names. Tests assert on both these events and the client's getters. Helpers
 * connect and log in, append messages with given headers, and build a mailbox holding a multipart
 * message and a plain one. Each test reuses one client across many calls, so a setting such as the
 * selected mailbox, the message set, UID mode or a config limit stays in force until it is changed
 * again.
 */
package TalviVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the Dovecot that test.sh starts on 127.0.0.1:10143 (users alice and bob, password "secret"). */
class ImapClientTest {
    static final int PORT = 10143;

    /** Records the events the tests read. */
    static class Events implements MailListener {
        /**
         * The trail is written by the idle thread while the main thread polls it, so both of its
         * accessors are synchronized; the other lists are only touched from one thread.
         */
        final List<String> trail = new ArrayList<>();
        final List<String> mailboxes = new ArrayList<>();
        final List<String> acl = new ArrayList<>();
        final List<String> headers = new ArrayList<>();

        /**
         * Each line is prefixed with its direction number, and assertions match that prefix, as in
         * "1 LOGIN" or "0 DONE".
         */
        public synchronized void onTrail(int direction, String text) {
            trail.add(direction + " " + text);
        }

        public void onMailboxList(String mailbox, String delimiter, String flags) {
            mailboxes.add(mailbox);
        }

        public void onMailboxAcl(String mailbox, String user, String rights) {
            acl.add(mailbox + " " + user + " " + rights);
        }

        public void onHeader(String name, String value) {
            headers.add(name);
        }

        synchronized boolean heard(String text) {
            return trail.stream().anyMatch(line -> line.contains(text));
        }
    }

    /**
     * connect() both opens the connection and logs in. A bad password surfaces here as a
     * MailException.
     */
    static ImapClient connect(Events events, String user, String password) {
        ImapClient client = new ImapClient(events, null);
        client.setServerAddress("127.0.0.1");
        client.setMailPort(PORT);
        client.setUserName(user);
        client.setPassword(password);
        client.connect();
        return client;
    }

    /**
     * The client's header list is cleared first, because headers from the previous append would
     * otherwise go out again. setMailboxName also leaves the client pointing at the target
     * mailbox, and later select() calls rely on that.
     */
    static void append(ImapClient client, String mailbox, String body, String... headers) {
        client.setMailboxName(mailbox);
        client.getHeaders().clear();
        for (String header : headers) {
            client.addHeader(header);
        }
        client.setMessageBodyText(body);
        client.appendMessage();
    }

    @Test
    void signInWithLogin() {
        Events events = new Events();
        ImapClient client = connect(events, "alice", "secret");
        // The password is masked in the trail, and the plain text never appears in any trail line.
        assertTrue(events.heard("1 LOGIN alice ********"));
        assertFalse(events.heard("secret"));
        client.disconnect();
        assertEquals(311, assertThrows(MailException.class, () -> connect(new Events(), "alice", "wrong")).getCode());
    }

    @Test
    void mailboxes() {
        Events events = new Events();
        ImapClient client = connect(events, "alice", "secret");
        // Checking a mailbox before any select fails with code 314.
        assertEquals(314, assertThrows(MailException.class, client::checkMailbox).getCode());
        client.setMailboxName("Box A");
        client.createMailbox();
        // Non-ASCII names are created and renamed, and the listing below returns them in their
        // readable form.
        client.setMailboxName("Entwürfe");
        client.createMailbox();
        client.renameMailbox("Entwürfe 2");
        // MailboxLimit caps only the stored MailboxInfo list; the listener still receives every
        // name, so the containsAll check passes while the count is 1.
        client.config("MailboxLimit=1");
        client.setMailboxName("*");
        client.listMailboxes();
        assertTrue(events.mailboxes.containsAll(List.of("Box A", "Entwürfe 2", "INBOX")), events.mailboxes.toString());
        assertEquals(1, client.getMailboxInfoCount());
        assertEquals(".", ((MailboxInfo) client.getMailboxInfos().get(0)).delimiter);
        assertTrue(((MailboxInfo) client.getMailboxInfos().get(0)).flags.startsWith("(\\"));

        client.setMailboxName("Box A");
        client.subscribe();
        events.mailboxes.clear();
        client.setMailboxName("*");
        client.config("MailboxLimit=-1");
        // Setting MailboxLimit to -1 lifts the cap. The count of 1 shows that the subscribed
        // listing replaces the earlier info list instead of adding to it.
        client.listSubscribed();
        assertEquals(List.of("Box A"), events.mailboxes);
        assertEquals(1, client.getMailboxInfoCount(), "the subscribed list alone");
        client.setMailboxName("Box A");
        client.unsubscribe();
        client.setMailboxName("INBOX");
        client.select();
        // The append leaves the mailbox name at Box A, so the following select opens Box A, which
        // now holds the one new message.
        append(client, "Box A", "x", "Subject: one");
        client.select();
        assertEquals(1, client.getMessageCount());
        assertEquals(1, client.getRecentCount());
        assertTrue(client.getFlags().contains("\\Seen"));
        assertFalse(client.getUidValidity().isEmpty());
        client.examine();
        assertEquals(1, client.getMessageCount());
        client.checkMailbox();
        // The mailbox is closed before it is deleted; the listing afterwards confirms that it is
        // gone.
        client.closeMailbox();
        client.deleteMailbox();
        events.mailboxes.clear();
        client.setMailboxName("*");
        client.listMailboxes();
        assertFalse(events.mailboxes.contains("Box A"));
        client.disconnect();
    }

    /**
     * Repeating an 8-bit UTF-8 line three times gives a part long enough to check that the content
     * survives the 8bit transfer encoding.
     */
    static final String EIGHT_BIT = "Tschüß, Jürgen — grüße aus Köln\r\n".repeat(3);
    /**
     * The message has three parts: quoted-printable text, a base64 attachment and 8bit text.
     * Together they cover the three decodings that fetchPart must handle.
     */
    static final String MULTIPART = "--b1\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
            + "Hi =C3=A9t=C3=A9\r\n--b1\r\nContent-Type: application/octet-stream; name=\"a.bin\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\nAAECAwQ=\r\n--b1\r\nContent-Type: text/plain; charset=utf-8\r\n"
            + "Content-Transfer-Encoding: 8bit\r\n\r\n" + EIGHT_BIT + "--b1--\r\n";

    /** A client with mailbox created, two messages appended and the mailbox selected. */
    static ImapClient withMessages(Events events, String mailbox) {
        ImapClient client = connect(events, "alice", "secret");
        client.setMailboxName(mailbox);
        client.createMailbox();
        client.setMailboxName("INBOX");
        client.select();
        // The flags and internal date set here apply to the next append only. They are reset
        // afterwards, so the second message has no flags and gets the server's date.
        client.setMessageFlags("\\Seen");
        client.config("AppendToMailboxDateTime=01-Jan-2024 10:00:00 +0000");
        append(client, mailbox, MULTIPART, "Subject: Banana", "From: Ann <ann@x.org>", "Date: Mon, 1 Jan 2024 10:00:00 +0000",
                "X-Long: " + "word ".repeat(30), "Content-Type: multipart/mixed; boundary=\"b1\"");
        client.setMessageFlags("");
        client.config("AppendToMailboxDateTime=");
        append(client, mailbox, "plain\r\n", "Subject: Apple", "From: bob@x.org");
        client.select();
        return client;
    }

    static MessageInfo info(ImapClient client, int i) {
        return (MessageInfo) client.getMessageInfos().get(i);
    }

    @Test
    void messagesAndSettings(@TempDir Path dir) throws Exception {
        Events events = new Events();
        ImapClient client = withMessages(events, "Msgs");
        assertEquals(2, client.getMessageCount());
        // The 150-character X-Long header is folded onto more than one line, so its start appears
        // as a trail line of its own.
        assertTrue(events.heard("X-Long: word word"), "headers folded at 72 columns");
        client.search("ALL");
        assertEquals(2, client.getMessageInfoCount());
        MessageInfo first = info(client, 0);
        assertEquals("Banana", first.subject);
        assertEquals("Ann <ann@x.org>", first.from);
        assertEquals("Mon, 1 Jan 2024 10:00:00 +0000", first.date);
        assertEquals("(\\Seen \\Recent)", first.flags);
        assertTrue(first.size > 300);
        // In UID mode the search reports UIDs. Apple was appended second, so its UID is 2.
        client.setUidMode(true);
        client.search("SUBJECT Apple");
        assertEquals("2", info(client, 0).uid);
        client.setUidMode(false);
        // Sorting by subject puts Apple before Banana. The criteria are cleared afterwards so that
        // later searches use the server's order.
        client.setSortCriteria("(SUBJECT)");
        client.search("ALL");
        assertEquals("Apple", info(client, 0).subject);
        client.setSortCriteria("");

        client.config("MessageInfoLimit=1");
        // Calling config with a bare name reads the current value, while "name=value" sets it.
        assertEquals("1", client.config("MessageInfoLimit"));
        client.search("ALL");
        assertEquals(1, client.getMessageInfoCount());
        // MessageInfoLimit caps the stored infos at one, but PrivateSimpleSearch still lists both
        // matching sequence numbers.
        assertEquals("1 2", client.config("PrivateSimpleSearch"));
        assertEquals("(FLAGS INTERNALDATE RFC822.SIZE ENVELOPE BODYSTRUCTURE)", client.config("FetchOption"));
        assertThrows(MailException.class, () -> client.config("NoSuchSetting"));

        client.setMessageSet("1");
        // One fetchFlags also fills the content type, the internal date and the part list from
        // BODYSTRUCTURE. Part ids are numbered from "1", and the attachment is part 2.
        client.fetchFlags();
        assertEquals("multipart/mixed", client.getContentType());
        assertEquals("01-Jan-2024 10:00:00 +0000", client.getInternalDate());
        MessagePart attachment = (MessagePart) client.getPartList().get(1);
        assertEquals("2 application/octet-stream a.bin base64", attachment.partId + " " + attachment.contentType + " "
                + attachment.fileName + " " + attachment.encoding);
        assertEquals("1", ((MessagePart) client.getPartList().get(0)).partId);

        // With HeaderLimit at 1, only Subject is kept and its value keeps the leading space. The
        // listener still hears every header, including Content-Type.
        client.config("HeaderLimit=1");
        client.fetchHeaders();
        assertEquals(1, client.getHeaders().size());
        assertEquals("Subject", ((MailHeader) client.getHeaders().get(0)).getName());
        assertEquals(" Banana", ((MailHeader) client.getHeaders().get(0)).getValue(), "no continuation of a dropped header");
        assertTrue(events.headers.contains("Content-Type"));
        client.config("HeaderLimit=0");
        client.fetchHeaders();
        assertEquals(0, client.getHeaders().size());

        client.fetchText();
        assertEquals(MULTIPART, client.getMessageBody());
        // In MIME header mode, fetchPart decodes each part's transfer encoding. The
        // quoted-printable part becomes UTF-8 text, and the base64 part comes back as raw bytes.
        client.setMimeHeaderMode(true);
        client.fetchPart("1");
        assertEquals("Hi \u00e9t\u00e9\r\n", client.getMessageBody());
        client.fetchPart("3");
        assertEquals(EIGHT_BIT, client.getMessageBody());
        client.fetchPart("2");
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, client.getMessageBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output stream stays attached, so the following fetchText writes the raw body into
        // it. Passing null afterwards detaches it.
        client.writeMessageTo(out);
        client.setMimeHeaderMode(false);
        client.fetchText();
        assertEquals(MULTIPART, out.toString(StandardCharsets.UTF_8));
        client.writeMessageTo(null);
        Path file = dir.resolve("part.txt");
        // Once a local file is set, fetched part content is written there. A second fetch into the
        // existing file fails with 318 until overwriting is allowed.
        client.setLocalFile(file.toString());
        client.setMimeHeaderMode(true);
        client.fetchPart("3");
        assertEquals(EIGHT_BIT, Files.readString(file));
        assertEquals(318, assertThrows(MailException.class, () -> client.fetchPart("1")).getCode());
        client.setOverwriteFile(true);
        client.fetchPart("1");
        assertEquals("Hi \u00e9t\u00e9\r\n", Files.readString(file));
        client.setLocalFile("");

        // An empty message set is refused with code 315 before any command is sent.
        client.setMessageSet("");
        assertEquals(315, assertThrows(MailException.class, client::fetchFlags).getCode());
        client.disconnect();
    }

    @Test
    void flagsAndMoves() {
        ImapClient client = withMessages(new Events(), "Flags");
        client.setMessageSet("2");
        // setFlags replaces the flags with the given set, addFlags adds to them, and removeFlags
        // removes whatever setMessageFlags holds.
        client.setMessageFlags("\\Flagged");
        client.setFlags();
        client.addFlags("\\Seen");
        client.fetchFlags();
        assertEquals("(\\Flagged \\Seen \\Recent)", client.getMessageFlags());
        client.setMessageFlags("\\Flagged");
        client.removeFlags();
        client.fetchFlags();
        assertEquals("(\\Seen \\Recent)", client.getMessageFlags());

        client.setMailboxName("Flags2");
        client.createMailbox();
        // The mailbox name is now Flags2, so message 2 is copied there and message 1 is moved
        // there, leaving two messages in Flags2.
        client.copyMessages();
        client.setMessageSet("1");
        client.moveMessages();
        client.examine();
        assertEquals(2, client.getMessageCount());
        client.setMailboxName("Flags");
        client.select();
        client.setMessageSet("2");
        // After the expunge, Flags holds no messages, so nothing of either original message
        // remains there.
        client.deleteMessages();
        client.fetchFlags();
        assertEquals("(\\Deleted \\Seen)", client.getMessageFlags());
        client.expunge();
        client.select();
        assertEquals(0, client.getMessageCount());
        // The new message gets UID 3 because UIDs are not reused after an expunge, and UID mode
        // makes message set "3" address it.
        append(client, "Flags", MULTIPART, "Content-Type: multipart/mixed; boundary=\"b1\"");
        client.setUidMode(true);
        client.setMessageSet("3");
        // A config call with a value can also return data: here it returns the MIME headers of
        // part 1 of the selected message.
        assertTrue(client.config("FetchMessageMIMEPartHeaders=1").contains("quoted-printable"), "part 1 of UID 3");
        client.disconnect();
    }

    /**
     * Polls for up to 100 rounds of 100 ms, about ten seconds in all, then asserts once more, so a
     * timeout fails with a plain assertion.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void aclIdleAndLogout() throws Exception {
        Events events = new Events();
        ImapClient client = connect(events, "alice", "secret");
        client.setMailboxName("INBOX");
        client.setAcl("bob", "lr");
        client.getAcl();
        assertTrue(events.acl.contains("INBOX bob lr"), events.acl.toString());
        // Alice's entry shows the owner's full rights, checked as a prefix.
        assertTrue(events.acl.stream().anyMatch(entry -> entry.startsWith("INBOX alice lrwstipekxacd")));
        client.deleteAcl("bob");
        events.acl.clear();
        client.getAcl();
        assertFalse(events.acl.stream().anyMatch(entry -> entry.contains("bob")));

        client.select();
        int before = client.getMessageCount();
        client.config("EnableIMAPIDLE=true");
        java.util.concurrent.atomic.AtomicReference<Throwable> failure = new java.util.concurrent.atomic.AtomicReference<>();
        // idle("IDLE") blocks on this thread until the main thread calls idle("IDLE") again, which
        // sends DONE. Any failure is kept so that the main thread can assert it is null after the
        // join.
        Thread idle = new Thread(() -> {
            try {
                client.idle("IDLE");
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        idle.start();
        // The server's continuation line shows that IDLE is active before the second connection
        // appends a message.
        waitFor(() -> events.heard("+ idling"));
        ImapClient other = connect(new Events(), "alice", "secret");
        other.setMailboxName("INBOX");
        other.select();
        append(other, "INBOX", "new\r\n", "Subject: pushed");
        // The message count rises while idling, because the client applies the server's untagged
        // updates during IDLE.
        waitFor(() -> client.getMessageCount() == before + 1);
        client.idle("IDLE");
        idle.join(10000);
        assertFalse(idle.isAlive());
        assertNull(failure.get());
        assertTrue(events.heard("0 DONE"));

        client.noop();
        // idle("CHECK") sends a CHECK command, and its completion appears in the trail.
        client.idle("CHECK");
        assertTrue(events.heard(" OK Check completed"));
        client.disconnect();
        assertTrue(events.heard(" LOGOUT"));
        assertFalse(client.isConnected());
        other.disconnect();
    }
}
