package TalviVia;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * TCP client base of the mail client: host, port and timeout; connection with TLS by the start
 * mode; lines read into lastLine (bytes not yet taken wait in pending); sending; the protocol trail
 * and transfer events; output to a file (localFile) or a stream (outputStream); the settings chain
 * and the sign-in helpers.
 */
public class MailClientBase {
    /** The last line read, without its terminator. */
    String lastLine = "";
    Buf pending = new Buf();
    /** Local output file; "" for none. */
    String localFile = "";
    OutputStream outputStream;
    /** Sign-in mechanism: 0 LOGIN, 1 CRAM-MD5, 2 NTLM, 3/4 PLAIN, 5 DIGEST-MD5, 6 GSSAPI, 7 XOAUTH2. */
    int authMechanism;
    /** Transfer progress: [0] sent, [1] received. */
    Progress[] progress = {new Progress(), new Progress()};
    int defaultPort;
    static final byte[] NO_BYTES = new byte[0];
    static final byte[] CRLF = {13, 10};
    Limit receiveLimit = new Limit();
    /** TLS start mode: 0 auto, 1 implicit, 2 STARTTLS, other none. */
    int sslStartMode;
    /** The error stored for the running action. */
    MailException error;
    Object lock;
    /** The thread running the current action. */
    Thread actionThread;

    private Object parent;
    private String host = "";
    private int port;
    private int timeout = 60;
    private int bufferSize = 8192;
    private byte[] eol = CRLF;
    private boolean raw;
    private int encodingMethod;
    private String charset = "";
    private String spn = "";
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private OutputStream fileOut;
    private int idleTicks;

    public MailClientBase(Object parent, Object synch) {
        this.parent = parent;
        lock = synch != null ? synch : this;
        setDefaultSslStartMode();
    }

    /** Bytes received and not yet taken. */
    class Buf {
        private byte[] data = new byte[1024];
        private int count;

        int size() {
            return count;
        }

        String text(int offset, int length) {
            return MailClientBase.this.toText(data, offset, length);
        }

        void remove(int offset, int length) {
            System.arraycopy(data, offset + length, data, offset, count - offset - length);
            count -= length;
        }

        void add(byte[] bytes, int length) {
            if (count + length > data.length) {
                data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, count + length));
            }
            System.arraycopy(bytes, 0, data, count, length);
            count += length;
        }

        int indexOf(byte[] terminator) {
            for (int i = 0; i + terminator.length <= count; i++) {
                if (java.util.Arrays.equals(data, i, i + terminator.length, terminator, 0, terminator.length)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** Expected bytes of a transfer (-1 unknown) and the percent done. */
    static class Progress {
        int expected = -1;

        int percent(int bytes) {
            return expected > 0 ? (int) Math.min(100, bytes * 100L / expected) : -1;
        }
    }

    /** The most bytes one raw receive takes (0: no limit). */
    static class Limit {
        int limit;

        void set(int k) {
            limit = k;
        }
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    void setPort(int port) {
        this.port = port;
    }

    int getPort() {
        return port;
    }

    void setHost(String host) {
        this.host = host == null ? "" : host;
    }

    String getHost() {
        return host;
    }

    /** The size of one receive. */
    void setBufferSize(int size) {
        bufferSize = size;
    }

    private MailException fail(IOException e) {
        error = e instanceof SocketTimeoutException ? new MailException(201, "Timeout.") : new MailException(e);
        return error;
    }

    void open() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout * 1000);
            socket.setSoTimeout(timeout * 1000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            pending = new Buf();
        } catch (IOException e) {
            socket = null;
            throw fail(e);
        }
    }

    boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    int getSslStartMode() {
        return sslStartMode;
    }

    /** TLS on the open connection; the server's certificate must be trusted and name the host. */
    void startTls() {
        try {
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            socket = tls;
            in = tls.getInputStream();
            out = tls.getOutputStream();
            trail(2, "TLS started: " + tls.getSession().getProtocol() + " " + tls.getSession().getCipherSuite());
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** Closes the connection; with notify, the trail tells. */
    void close(boolean notify) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        if (notify) {
            trail(2, "Disconnected.");
        }
    }

    /** Closes the connection at once, without events. */
    void abort(boolean notify, boolean wait) {
        close(false);
    }

    int getTimeout() {
        return timeout;
    }

    /** Sets the timeout in seconds; 0 waits without limit. */
    void setTimeout(int seconds) {
        timeout = seconds;
        try {
            if (isConnected()) {
                socket.setSoTimeout(seconds * 1000);
            }
        } catch (IOException e) {
            throw fail(e);
        }
    }

    void setLineTerminator(byte[] terminator) {
        eol = terminator;
    }

    void setRaw(boolean raw) {
        this.raw = raw;
    }

    /** Reads one line (up to the terminator) into lastLine; with no terminator, all bytes at hand. */
    void readLine() {
        while (true) {
            int at = eol.length == 0 ? (pending.size() > 0 ? pending.size() : -1) : pending.indexOf(eol);
            if (at >= 0) {
                lastLine = pending.text(0, at);
                pending.remove(0, at + eol.length);
                return;
            }
            receive();
        }
    }

    /** Receives bytes into pending unless some are at hand. */
    void receiveIfEmpty() {
        if (pending.size() == 0) {
            receive();
        }
    }

    private void receive() {
        if (!isConnected()) {
            throw new MailException(200, "Not connected.");
        }
        byte[] chunk = new byte[Math.min(raw && receiveLimit.limit > 0 ? receiveLimit.limit : bufferSize, 65536)];
        try {
            int count = in.read(chunk);
            if (count < 0) {
                close(false);
                throw error = new MailException(200, "Connection closed by the server.");
            }
            pending.add(chunk, count);
        } catch (IOException e) {
            throw fail(e);
        }
    }

    private void send(byte[] data) {
        if (!isConnected()) {
            throw new MailException(200, "Not connected.");
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** Sends text and terminator, then reads the reply into lastLine. */
    void sendAndRead(String text, String terminator) {
        send(MailCharset.encode(text + terminator));
        readLine();
    }

    void sendAndRead(byte[] data) {
        send(data);
        readLine();
    }

    /** Sends text as it is, as one outgoing transfer, without reading. */
    void sendText(String text) {
        byte[] data = MailCharset.encode(text);
        progress[0].expected = data.length;
        startTransfer(0);
        send(data);
        endTransfer(0);
    }

    protected String toText(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    public String getLocalFile() {
        return localFile;
    }

    /** Names the local file that fetched data is written to; "" writes none. */
    public void setLocalFile(String localFile) throws MailException {
        this.localFile = (localFile == null ? "" : localFile);
    }

    boolean hasOutput() {
        return localFile.length() > 0 || outputStream != null;
    }

    /** Opens the output file localFile: 0 starts it anew, another offset appends. */
    void openLocalFile(long offset) {
        try {
            fileOut = new FileOutputStream(localFile, offset > 0);
        } catch (IOException e) {
            throw new MailException(e);
        }
    }

    /** Writes data and terminator to the output file, or else to the output stream. */
    void writeOutput(byte[] data, byte[] terminator) {
        if (fileOut == null && localFile.length() > 0) {
            openLocalFile(0L);
        }
        OutputStream target = fileOut != null ? fileOut : outputStream;
        if (target == null) {
            throw new MailException(200, "No output file or stream.");
        }
        try {
            target.write(data);
            target.write(terminator);
        } catch (IOException e) {
            throw new MailException(e);
        }
    }

    /** Ends the output: closes the file, flushes the stream. */
    void endOutput() {
        try {
            if (fileOut != null) {
                fileOut.close();
            } else if (outputStream != null) {
                outputStream.flush();
            }
        } catch (IOException e) {
            throw new MailException(e);
        } finally {
            fileOut = null;
        }
    }

    void setOutputStream(OutputStream stream) {
        outputStream = stream;
    }

    /** Protocol trail: 0 sent, 1 received, 2 information. */
    public void trail(int direction, String text) {
    }

    /** Resets the count of idle ticks on the connection (activity was seen). */
    void setIdleTicks(int ticks) {
        idleTicks = ticks;
    }

    public void startTransfer(int direction) {
    }

    public void endTransfer(int direction) {
    }

    public void mailboxEvent(String mailboxInfo, int messageId, String uid, String flags) {
    }

    /** Reports an error to the trail. */
    void reportError(Exception e) {
        trail(2, "Error: " + e.getMessage());
    }

    /** Stores an error for the running action. */
    void storeError(MailException e) {
        error = e;
    }

    void throwError(int code, String text) {
        throw new MailException(code, text);
    }

    /** Clears the stored error once the action has ended. */
    void clearError() {
        error = null;
    }

    /**
     * The settings entry: "Name=value" stores a setting and returns "", "Name" returns its value.
     */
    public String config(String setting) {
        int eq = setting.indexOf('=');
        return configure(eq < 0 ? new Setting(setting.trim(), null) : new Setting(setting.substring(0, eq).trim(), setting.substring(eq + 1)));
    }

    /** The base's settings: Timeout, SSLStartMode, Charset, KerberosSPN. */
    protected String configure(Setting settings) {
        if (settings.a("Timeout")) {
            if (settings.b()) {
                return "" + getTimeout();
            }
            setTimeout(settings.g());
        } else if (settings.a("SSLStartMode")) {
            if (settings.b()) {
                return "" + getSslStartMode();
            }
            sslStartMode = settings.g();
        } else if (settings.a("Charset")) {
            if (settings.b()) {
                return getCharset();
            }
            charset = settings.d();
        } else if (settings.a("KerberosSPN")) {
            if (settings.b()) {
                return getKerberosSpn();
            }
            spn = settings.d();
        } else {
            throw new MailException(101, "Unknown setting.");
        }
        return "";
    }

    public void setAuthMechanism(int mechanism) {
        authMechanism = mechanism;
    }

    int getAuthMechanism() {
        return authMechanism;
    }

    /** Encoding method: 0 default charset, 1 ISO-2022-JP. */
    public void setEncodingMethod(int method) {
        encodingMethod = method;
    }

    String getCharset() {
        return charset;
    }

    String getKerberosSpn() {
        return spn;
    }

    /** CRAM-MD5: Base64 of user, space and the hex HMAC-MD5 of the challenge keyed by the password. */
    byte[] cramMd5(byte[] challenge, String user, String password) {
        try {
            Mac hmac = Mac.getInstance("HmacMD5");
            hmac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            String reply = user + " " + HexFormat.of().formatHex(hmac.doFinal(challenge));
            return Base64.getEncoder().encode(reply.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new MailException(311, "CRAM-MD5 failed: " + e.getMessage());
        }
    }

    /**
     * An NTLM message in Base64: the first one for an empty challenge, else the answer to the
     * server's (Base64) challenge. A user "domain\\name" names its domain. Kerberos is refused.
     */
    String authToken(String mechanism, String user, String password, String host, String challenge) {
        if (!mechanism.equals("NTLM")) {
            throw new MailException(702, "Kerberos is not available in the Java edition.");
        }
        try {
            if (challenge.trim().length() == 0) {
                return Base64.getEncoder().encodeToString(new Type1Message().toByteArray());
            }
            Type2Message type2 = new Type2Message(Base64.getMimeDecoder().decode(challenge.trim()));
            int slash = user.indexOf('\\');
            String domain = slash < 0 ? "" : user.substring(0, slash);
            return Base64.getEncoder().encodeToString(
                    new Type3Message(type2, password, domain, user.substring(slash + 1), host, Type3Message.getDefaultFlags(type2)).toByteArray());
        } catch (IOException | IllegalArgumentException e) {
            throw new MailException(311, "NTLM failed: " + e.getMessage());
        }
    }

    /** The GSSAPI security-layer step: refused, as Kerberos is. */
    String gssapiStep(String challenge, String user) {
        throw new MailException(702, "GSSAPI is not available in the Java edition.");
    }

    /** Before an action: clears the stored error and records the running thread. */
    void startAction() {
        error = null;
        actionThread = Thread.currentThread();
    }

    /** Takes and trails the lines the server has sent meanwhile. */
    void readPending() {
        try {
            while (isConnected() && (pending.size() > 0 || in.available() > 0)) {
                readLine();
                trail(1, lastLine);
            }
        } catch (IOException e) {
            throw fail(e);
        }
    }

    /** After an action: no thread runs one. */
    void clearActionThread() {
        actionThread = null;
    }

    void setActionThread(Thread thread) {
        actionThread = thread;
    }

    protected int B_() {
        return 0;
    }

    /** Sets the default TLS start mode. */
    void setDefaultSslStartMode() {
        sslStartMode = 0;
    }

    /** Disconnects. */
    public void disconnect() {
        close(true);
    }
}
