/*
 * Checks PublicCompressedControl.decode on bytes wrapped by wrap() and on plain bytes, and checks
 * that it refuses wrapped data that is too large, truncated, padded or cancelled.
 */
package com.soltelix.metin2.progressive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class PublicCompressedControlTest {
    /**
     * A cancellation that never fires.
     */
    private static final PublicObjectCache.Cancellation LIVE = () -> false;

    /**
     * Builds the wrapped form: an eight-byte ASCII marker, then the plain length as four
     * little-endian bytes, then a zlib stream of the plain bytes.
     */
    private static byte[] wrap(byte[] plain) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GBCZ0001".getBytes(StandardCharsets.US_ASCII));
        // write(int) keeps only the low eight bits, so a length of 4096 is written as the bytes 00
        // 10 00 00.
        for (int shift = 0; shift < 32; shift += 8) out.write(plain.length >>> shift);
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(out)) { zlib.write(plain); }
        return out.toByteArray();
    }

    @Test
    public void unwrapsAWrappedControlAndPassesAPlainOneThrough() throws Exception {
        byte[] text = "GBCOSTUME0001\tabc\n".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(text, PublicCompressedControl.decode(wrap(text), 1024, LIVE));
        // Input without the marker comes back as the very same array, not a copy.
        assertSame(text, PublicCompressedControl.decode(text, 1024, LIVE));
    }

    @Test
    public void refusesOversizedTruncatedTrailingAndCancelledData() throws Exception {
        byte[] wrapped = wrap(new byte[4096]);
        // A limit one byte below the 4096-byte content must fail.
        assertThrows(IOException.class, () -> PublicCompressedControl.decode(wrapped, 4095, LIVE));
        // Cutting three bytes off the end leaves the zlib stream incomplete.
        assertThrows(IOException.class, () -> PublicCompressedControl.decode(Arrays.copyOf(wrapped, wrapped.length - 3), 4096, LIVE));
        // One extra byte after the end of the zlib stream is refused as well.
        assertThrows(IOException.class, () -> PublicCompressedControl.decode(Arrays.copyOf(wrapped, wrapped.length + 1), 4096, LIVE));
        assertThrows(InterruptedIOException.class, () -> PublicCompressedControl.decode(wrapped, 4096, () -> true));
    }
}
