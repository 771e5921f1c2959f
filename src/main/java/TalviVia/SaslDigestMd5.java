/*
 * Builds a DIGEST-MD5 response with the JDK's SASL client. The setters give the output mode, the
 * digest URI and the Base64 challenge. response then hands user, password and realm to a fresh
 * client through a callback handler and returns its answer to that one challenge, so no state
 * carries between calls.
 */
package TalviVia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

/**
 * The SASL DIGEST-MD5 response to a server challenge, computed by the JDK's SASL client.
 */
public class SaslDigestMd5 {
    /**
     * Mode 1 returns the response in Base64; any other value returns the raw bytes as UTF-8 text.
     */
    private int mode;
    private String digestUri = "";
    private String challenge = "";

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The digest URI, "protocol/host". */
    public void setDigestUri(String digestUri) {
        this.digestUri = digestUri;
    }

    /** The server's challenge in Base64. */
    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public String response(String user, String password, String authzid) {
        // The URI splits at its first slash: "imap/host" gives protocol imap and server host.
        // Without a slash, substring(0, -1) throws, which ends as MailException 311.
        int slash = digestUri.indexOf('/');
        try {
            // An empty authzid is passed to the client as null.
            SaslClient client = Sasl.createSaslClient(new String[] {"DIGEST-MD5"}, authzid.length() == 0 ? null : authzid,
                    digestUri.substring(0, slash), digestUri.substring(slash + 1), Map.of(), callbacks -> {
                        for (Callback callback : callbacks) {
                            if (callback instanceof NameCallback) {
                                ((NameCallback) callback).setName(user);
                            } else if (callback instanceof PasswordCallback) {
                                ((PasswordCallback) callback).setPassword(password.toCharArray());
                            } else if (callback instanceof RealmCallback) {
                                // The realm is answered with the default text the callback
                                // proposes.
                                RealmCallback realm = (RealmCallback) callback;
                                realm.setText(realm.getDefaultText());
                            }
                        }
                    });
            // The MIME decoder ignores line breaks and other characters outside the Base64
            // alphabet in the challenge.
            byte[] response = client.evaluateChallenge(Base64.getMimeDecoder().decode(challenge));
            return mode == 1 ? Base64.getEncoder().encodeToString(response) : new String(response, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure, from splitting the URI to evaluating the challenge, including a null
            // authzid, becomes MailException 311 carrying the cause's message.
            throw new MailException(311, "DIGEST-MD5 failed: " + e.getMessage());
        }
    }
}
