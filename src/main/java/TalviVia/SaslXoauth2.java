package TalviVia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The SASL XOAUTH2 initial response: "user=" user ^A "auth=Bearer " token ^A ^A, in Base64
 * (mode 1) or plain (0).
 */
public class SaslXoauth2 {
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String response(String user, String token, String authzid) {
        String response = "user=" + user + "\u0001auth=Bearer " + token + "\u0001\u0001";
        return mode == 1 ? Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)) : response;
    }
}
