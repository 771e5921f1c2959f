package TalviVia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The SASL PLAIN response: authzid NUL user NUL password, in Base64 (mode 1) or plain (0).
 */
public class SaslPlain {
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String response(String user, String password, String authzid) {
        String response = authzid + "\0" + user + "\0" + password;
        return mode == 1 ? Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)) : response;
    }
}
