/*
 * STAND-IN for an IMAP server's NTLM sign-in (a sign-in service Dovecot here does not offer); not
 * a mail server. It greets, answers "AUTHENTICATE NTLM" with "+", the type-1 message with a type-2
 * challenge, and the type-3 message with OK only when its LMv2 or NTLM response was computed from
 * the one known password, "secret" (any user), else NO. Other commands get OK; LOGOUT closes.
 * NTLM messages are read and checked with jcifs.
 * Run: java -cp <jcifs.jar> stubs/NtlmStandIn.java <port>
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;

public class NtlmStandIn {
    static final String PASSWORD = "secret";

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = client.getOutputStream();
            send(out, "* OK NTLM stand-in ready");
            String line;
            while ((line = in.readLine()) != null) {
                String tag = line.split(" ")[0];
                if (line.toUpperCase().endsWith(" AUTHENTICATE NTLM")) {
                    send(out, "+");
                    in.readLine();
                    byte[] challenge = new byte[8];
                    new SecureRandom().nextBytes(challenge);
                    Type2Message type2 = new Type2Message(NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM, challenge, "STANDIN");
                    send(out, "+ " + Base64.getEncoder().encodeToString(type2.toByteArray()));
                    Type3Message type3 = new Type3Message(Base64.getMimeDecoder().decode(in.readLine().trim()));
                    byte[] lm = type3.getLMResponse();
                    boolean ok = Arrays.equals(type3.getNTResponse(), NtlmPasswordAuthentication.getNTLMResponse(PASSWORD, challenge))
                            || lm != null && lm.length == 24 && Arrays.equals(lm, NtlmPasswordAuthentication.getLMv2Response(
                                    type3.getDomain(), type3.getUser(), PASSWORD, challenge, Arrays.copyOfRange(lm, 16, 24)));
                    send(out, tag + (ok ? " OK Logged in" : " NO [AUTHENTICATIONFAILED] Authentication failed."));
                } else if (line.toUpperCase().endsWith(" LOGOUT")) {
                    send(out, "* BYE Logging out");
                    send(out, tag + " OK Logout completed.");
                    return;
                } else {
                    send(out, tag + " OK Completed.");
                }
            }
        } catch (Exception e) {
            System.err.println("stand-in: " + e);
        }
    }

    private static void send(OutputStream out, String line) throws Exception {
        out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
