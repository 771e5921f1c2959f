/*
 * Converts a byte array to or from Base64 or quoted-printable through MimeUtility streams, and
 * maps mailbox names to and from modified UTF-7. Callers set encode, format, lenient and input,
 * call convert, then read getOutput; each convert replaces the previous output. The constructor
 * ignores its arguments.
 */
package TalviVia;

import jakarta.mail.internet.MimeUtility;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.eclipse.angus.mail.imap.protocol.BASE64MailboxDecoder;

/**
 * Encoder and decoder of transfer encodings (1 Base64, 2 quoted-printable) and of mailbox names in
 * modified UTF-7.
 */
public class TransferCodec {
    private boolean lenient;
    private boolean encode;
    /**
     * The default of 1 selects Base64, and so does any value other than 2.
     */
    private int format = 1;
    private byte[] input = new byte[0];
    private byte[] output = new byte[0];

    public TransferCodec(Object parent, Object synch) {
    }

    /** With lenient, input that does not decode is passed through instead of failing. */
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    /** true encodes, false decodes. */
    public void setEncode(boolean encode) {
        this.encode = encode;
    }

    public void setInput(byte[] data) {
        input = data;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void convert() {
        String name = format == 2 ? "quoted-printable" : "base64";
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            if (encode) {
                // Closing the encoder stream before toByteArray flushes the last partial group
                // with its padding, so the two bytes of "Hi" end as SGk=. Reading the result
                // before the close would miss them.
                try (OutputStream out = MimeUtility.encode(result, name)) {
                    out.write(input);
                }
            } else {
                result.writeBytes(MimeUtility.decode(new ByteArrayInputStream(input), name).readAllBytes());
            }
            output = result.toByteArray();
        } catch (Exception e) {
            // In lenient mode the input array itself becomes the output, so a later change to
            // either array shows in both.
            if (!lenient) {
                throw new MailException(e);
            }
            output = input;
        }
    }

    public byte[] getOutput() {
        return output;
    }

    public String encodeMailbox(String name) throws IOException {
        return MailboxNameEncoder.encode(name);
    }

    public String decodeMailbox(String name) throws IOException {
        return BASE64MailboxDecoder.decode(name);
    }
}
