/*
 * Feeds MaterialDeliveryNote.verify JSON envelopes shaped like a document answer: receipt id, byte
 * size, Base64 data, SHA-256 hex and MIME type. An accepted envelope must report its MIME type and
 * extension and write the exact input bytes back to a file. A refused envelope must throw
 * MaterialDeliveryNote.Invalid and no other exception. The inputs are a literal PDF, a literal
 * WEBP, and PNG and JPEG images that ImageIO encodes at run time. One test saves a verified note
 * through MaterialDocumentCache, then clears it from a second cache on the same directory.
 */
package de.tornera.material;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MaterialDeliveryNote.verify on real document bytes, as the document routes deliver them. */
@RunWith(RobolectricTestRunner.class)
public class MaterialDeliveryNoteTest {
    /**
     * A minimal PDF as US-ASCII text, starting with the "%PDF-" header.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n"
            .getBytes(StandardCharsets.US_ASCII);
    /** A 1×1 lossless WEBP. */
    private static final byte[] WEBP = bytes(0x52, 0x49, 0x46, 0x46, 0x1a, 0, 0, 0, 0x57, 0x45, 0x42, 0x50, 0x56, 0x50, 0x38, 0x4c,
            0x0d, 0, 0, 0, 0x2f, 0, 0, 0, 0x10, 0x07, 0x10, 0x11, 0x11, 0x88, 0x88, 0xfe, 0x07, 0);

    /**
     * Takes int literals so values above 0x7f need no cast at each use; the cast keeps the low 8
     * bits, e.g. 0xfe becomes -2.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /**
     * A 4×3 RGB picture with one coloured pixel gives ImageIO real content to encode.
     */
    private static byte[] image(String format) throws Exception {
        BufferedImage picture = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(1, 1, 0x336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer exists for the format; throwing here keeps a
        // missing codec from yielding empty bytes.
        if (!ImageIO.write(picture, format, out)) throw new IllegalStateException("no writer for " + format);
        return out.toByteArray();
    }

    private static JSONObject envelope(long receiptId, byte[] data, String mime) throws Exception {
        StringBuilder hash = new StringBuilder();
        // The & 255 turns each signed byte into 0 to 255, so %02x prints two lowercase hex digits,
        // e.g. -2 gives "fe".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hash.append(String.format("%02x", b & 255));
        // file_size is the raw byte count, not the length of the Base64 text.
        return new JSONObject().put("receipt_id", receiptId).put("file_size", data.length)
                .put("data_base64", Base64.getEncoder().encodeToString(data)).put("sha256", hash.toString()).put("mime_type", mime);
    }

    private static void accepts(byte[] data, String mime, String extension) throws Exception {
        // Envelope and request both name receipt 12, so only the bytes, hash and type decide the
        // outcome.
        MaterialDeliveryNote note = MaterialDeliveryNote.verify(envelope(12, data, mime), 12);
        assertEquals(mime, note.mime);
        assertEquals(extension, note.extension);
        File file = File.createTempFile("note", extension);
        note.write(file);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    /**
     * Only Invalid counts as a refusal; any other exception fails the test with the case name, so
     * a crash inside verify cannot pass as a rejection.
     */
    private static void refuses(String what, JSONObject envelope, long receiptId) {
        try {
            MaterialDeliveryNote.verify(envelope, receiptId);
            fail("accepted " + what);
        } catch (MaterialDeliveryNote.Invalid expected) {
            // The user sees this message.
        } catch (Exception other) {
            throw new AssertionError(what, other);
        }
    }

    /** Logout's clearAll also removes what the caches of earlier app runs left behind. */
    @Test
    public void clearAllRemovesTheDocumentsOfEarlierCaches() throws Exception {
        File cacheDir = Files.createTempDirectory("cache").toFile();
        // A second cache instance on the same directory clears it, so clearAll must find the file
        // on disk rather than remember what it saved.
        File left = new MaterialDocumentCache(cacheDir).save(MaterialDeliveryNote.verify(envelope(12, PDF, "application/pdf"), 12));
        new MaterialDocumentCache(cacheDir).clearAll();
        assertFalse(left.exists());
        // The file's folder must go too, not just the file.
        assertFalse(left.getParentFile().exists());
    }

    @Test
    public void acceptsRealPdfPngJpegAndWebp() throws Exception {
        accepts(PDF, "application/pdf", ".pdf");
        accepts(image("png"), "image/png", ".png");
        accepts(image("jpg"), "image/jpeg", ".jpg");
        accepts(WEBP, "image/webp", ".webp");
    }

    @Test
    public void refusesAWrongHashAnotherTypeOrAnotherReceipt() throws Exception {
        // The hash is taken from another body's envelope, so size and type still match and only
        // the hash is wrong.
        refuses("a wrong hash", envelope(12, PDF, "application/pdf").put("sha256", envelope(12, WEBP, "").getString("sha256")), 12);
        // Hash and size are correct, but PNG bytes under a JPEG type must be refused, so verify
        // compares the content signature with the stated type.
        refuses("PNG bytes named JPEG", envelope(12, image("png"), "image/jpeg"), 12);
        // A RIFF header followed by WAVE instead of WEBP; ISO_8859_1 turns each character, \0
        // included, into exactly one byte.
        refuses("RIFF bytes that are not WEBP", envelope(12, "RIFF\0\0\0\0WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1), "image/webp"), 12);
        // The envelope names receipt 13 while receipt 12 was asked for.
        refuses("another receipt's document", envelope(13, PDF, "application/pdf"), 12);
        // The size is off by one while the hash still matches the data.
        refuses("a size that does not match", envelope(12, PDF, "application/pdf").put("file_size", PDF.length + 1), 12);
    }
}
