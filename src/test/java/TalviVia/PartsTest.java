/*
 * Unit tests for three separate parts. AesCipherSuite encrypts and decrypts and checks key
 * lengths. DynamicHuffmanHeader reads a DEFLATE dynamic block header through BitInput, either at
 * once or resumed after more input arrives. XmlPathResolver evaluates XPath strings on an
 * XmlNavigator. None of these tests use the network.
 */
package TalviVia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.zip.Deflater;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;

class PartsTest {
    @Test
    void aesRoundTripAndKeyChecks() throws Exception {
        AesCipherSuite suite = new AesCipherSuite();
        suite.generateKey();
        suite.generateMacKey();
        // generateMacKey produces an 8-byte MAC key; elsewhere a 7-byte one is refused.
        assertEquals(8, suite.getMacKey().length);
        // The IV length comes from the suite's own ivBits field, in bytes.
        byte[] iv = RandomBytes.generate(suite.ivBits / 8);
        byte[] plain = "attack at dawn, and then some more".getBytes();
        byte[] sealed = suite.createEncryptor(suite.getKey(), iv).process(plain);
        assertFalse(Arrays.equals(plain, sealed));
        assertArrayEquals(plain, suite.createDecryptor(suite.getKey(), iv).process(sealed));

        // setKey accepts a 5-byte key, and the length is only refused when an encryptor is
        // created. A 17-byte key, by contrast, is refused by setKey at once.
        suite.setKey(new byte[5]);
        assertThrows(CryptoException.class, () -> suite.createEncryptor(suite.getKey(), iv));
        assertThrows(CryptoException.class, () -> suite.setKey(new byte[17]));
        assertThrows(CryptoException.class, () -> suite.setMacKey(new byte[7]));
        assertThrows(CryptoException.class, () -> suite.createEncryptor(new byte[16], new byte[16]));
    }

    private static byte[] huffmanOnlyBlock(byte[] input) {
        // Raw DEFLATE without a zlib wrapper, using HUFFMAN_ONLY, so the block has no
        // back-references and every symbol is a literal byte. decodeLiterals depends on that.
        Deflater deflater = new Deflater(9, true);
        deflater.setStrategy(Deflater.HUFFMAN_ONLY);
        deflater.setInput(input);
        deflater.finish();
        byte[] out = new byte[input.length * 2 + 64];
        int length = 0;
        while (!deflater.finished()) {
            length += deflater.deflate(out, length, out.length - length);
        }
        return Arrays.copyOf(out, length);
    }

    /**
     * Decodes exactly count literal symbols and then expects symbol 256, DEFLATE's end-of-block
     * code, so any extra or missing symbol fails the test.
     */
    private static byte[] decodeLiterals(DynamicHuffmanHeader header, BitInput in, int count) throws Exception {
        HuffmanDecoder literals = header.getLiteralDecoder();
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++) {
            out[i] = (byte) literals.decodeSymbol(in);
        }
        assertEquals(256, literals.decodeSymbol(in));
        return out;
    }

    @Test
    void dynamicHuffmanHeaderWholeAndResumed() throws Exception {
        byte[] input = "the quick brown fox jumps over the lazy dog; a dog, a fox. ".repeat(40).getBytes();
        byte[] block = huffmanOnlyBlock(input);

        BitInput whole = new BitInput();
        whole.addInput(block);
        // DEFLATE packs bits starting from the low end. The first three bits are the final-block
        // flag 1 and block type 2, which means dynamic Huffman codes.
        assertEquals(1 | (2 << 1), whole.readBits(3));
        DynamicHuffmanHeader header = new DynamicHuffmanHeader();
        assertTrue(header.readHeader(whole));
        assertArrayEquals(input, decodeLiterals(header, whole, input.length));

        BitInput pieces = new BitInput();
        pieces.addInput(Arrays.copyOf(block, 20));
        pieces.readBits(3);
        DynamicHuffmanHeader resumed = new DynamicHuffmanHeader();
        // Twenty bytes cannot hold the whole header, so readHeader returns false and keeps its
        // progress. After the remaining bytes arrive, the same object finishes the header and
        // decodes the same literals.
        assertFalse(resumed.readHeader(pieces));
        pieces.addInput(Arrays.copyOfRange(block, 20, block.length));
        assertTrue(resumed.readHeader(pieces));
        assertArrayEquals(input, decodeLiterals(resumed, pieces, input.length));

        // HLIT, HDIST, HCLEN 0; code-length codes 16 and 0 of length 1; then symbol 16 repeats a
        // length before the first one, which overruns the table.
        BitInput bad = new BitInput();
        bad.addInput(new byte[] {0, 0x40, (byte) 0x80, 0x04, 0, 0});
        ProcessingException e = assertThrows(ProcessingException.class, () -> new DynamicHuffmanHeader().readHeader(bad));
        // The overrun is reported as a ProcessingException with code 101.
        assertEquals(101, e.getCode());
    }

    @Test
    void xmlPathResolver() throws Exception {
        String xml = "<json><data><id>a1</id></data><data><id>b2</id></data></json>";
        XmlNavigator nav = new XmlNavigator(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes())));
        XmlPathResolver resolver = new XmlPathResolver();
        // When several nodes match, evaluatePath returns the first one.
        assertEquals("a1", resolver.evaluatePath(nav, "/json/data/id"));
        // The index is zero-based: 1 is turned into data[2], the second element.
        assertEquals("b2", resolver.evaluatePathIndexed(nav, "/json/data[%d]/id", 1));
        assertEquals("b2", resolver.evaluateRelativePath(nav, "/json/data[2]", "/id"));
        // With an empty base, "/data/id" still finds a1, so the relative path is not resolved as
        // an absolute path from the document root.
        assertEquals("a1", resolver.evaluateRelativePath(nav, "", "/data/id"));
        // A path that matches nothing yields an empty string rather than null or an exception.
        assertEquals("", resolver.evaluatePath(nav, "/json/none"));
    }
}
