/*
 * Checks each sign-in mechanism, XOAUTH2 with a signed token, and TLS start modes against local
 * IMAP servers. client() applies ';'-separated config settings before the credentials, and
 * signIn() connects, lists mailboxes and disconnects. Together these show that a session works
 * after sign-in. A wrong password must fail with code 311 for every mechanism that is tried.
 */
package TalviVia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/**
 * Sign-in mechanisms and TLS against the Dovecot that test.sh starts (IMAP 10143 and 143, IMAPS
 * 10993) and against the NTLM stand-in (stubs/NtlmStandIn.java, port 10144).
 */
class ImapSignInTest {
    /**
     * Settings are applied before the user name and password and before connect(), so the
     * mechanism and TLS mode are fixed before the sign-in starts.
     */
    static ImapClient client(ImapClientTest.Events events, String settings, int port, String user, String password) {
        ImapClient client = new ImapClient(events, null);
        client.setServerAddress("localhost");
        client.setMailPort(port);
        for (String setting : settings.split(";")) {
            client.config(setting);
        }
        client.setUserName(user);
        client.setPassword(password);
        return client;
    }

    /**
     * The mailbox listing after connect() proves that the session actually works, not only that
     * the sign-in step returned.
     */
    static void signIn(String settings, int port, String user, String password) {
        ImapClient client = client(new ImapClientTest.Events(), settings, port, user, password);
        client.connect();
        client.setMailboxName("*");
        client.listMailboxes();
        client.disconnect();
    }

    @Test
    void mechanismsCheckThePassword() {
        for (String mechanism : new String[] {"AuthMechanism=1", "AuthMechanism=3", "AuthMechanism=4;AuthorizationIdentity=alice",
                "AuthMechanism=5"}) {
            signIn(mechanism, ImapClientTest.PORT, "alice", "secret");
            MailException e = assertThrows(MailException.class, () -> signIn(mechanism, ImapClientTest.PORT, "alice", "wrong"), mechanism);
            assertEquals(311, e.getCode(), mechanism);
        }
        signIn("AuthMechanism=2", 10144, "DOMAIN\\alice", "secret");
        assertEquals(311, assertThrows(MailException.class, () -> signIn("AuthMechanism=2", 10144, "alice", "wrong")).getCode());
        // An unknown mechanism number is refused by config() itself with 702, so neither a
        // listener nor a connection is needed.
        assertEquals(702, assertThrows(MailException.class, () -> new ImapClient(null, null).config("AuthMechanism=6")).getCode());
    }

    private static String base64Url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    @Test
    void xoauth2WithSignedToken() throws Exception {
        // The MIME decoder tolerates line breaks in the key file, and trim() drops the trailing
        // newline.
        byte[] key = Base64.getMimeDecoder().decode(Files.readString(Path.of("/tmp/talvivia/dovecot/keys/default/HS256/default")).trim());
        long now = System.currentTimeMillis() / 1000;
        // A JWT is built as base64url header "." payload, without padding. exp lies 600 seconds
        // ahead, and iat and nbf equal the current time, so the token is valid when sent.
        String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(("{\"sub\":\"alice\",\"exp\":" + (now + 600) + ",\"iat\":" + now + ",\"nbf\":" + now + "}").getBytes(StandardCharsets.UTF_8));
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        // The HMAC-SHA256 signature covers exactly the header.payload text.
        String token = unsigned + "." + base64Url(hmac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        signIn("AuthMechanism=7", ImapClientTest.PORT, "alice", token);
        // Adding a character changes the signature. The failure keeps code 311 and carries the
        // server's JSON status of 401 in its message.
        MailException e = assertThrows(MailException.class, () -> signIn("AuthMechanism=7", ImapClientTest.PORT, "alice", token + "x"));
        assertEquals(311, e.getCode());
        assertTrue(e.getMessage().contains("\"status\":\"401\""), e.getMessage());
    }

    @Test
    void tlsStartModes() {
        String[][] cases = {{"SSLStartMode=1", "10993"}, {"SSLStartMode=2", "" + ImapClientTest.PORT}, {"SSLStartMode=0", "143"}};
        for (String[] c : cases) {
            ImapClientTest.Events events = new ImapClientTest.Events();
            ImapClient client = client(events, c[0], Integer.parseInt(c[1]), "alice", "secret");
            client.connect();
            // Mode 1 uses implicit TLS on 10993, while modes 0 and 2 both end up issuing STARTTLS.
            // The second assertion expects STARTTLS in the trail for every mode except 1.
            assertTrue(events.heard("2 TLS started: TLS"), c[0]);
            assertEquals(c[0].endsWith("1"), !events.heard("STARTTLS"), c[0]);
            client.disconnect();
        }
    }
}
