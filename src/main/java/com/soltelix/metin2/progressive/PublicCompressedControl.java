package com.soltelix.metin2.progressive;

import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.zip.Inflater;

/**
 * Unwraps the compressed wrapper that control objects may carry. A wrapped object is the 8-byte
 * ASCII magic "GBCZ0001", the decoded length as an unsigned 32-bit little-endian integer, then one
 * zlib stream that inflates to exactly that many bytes. Anything without the magic is returned
 * unchanged.
 */
final class PublicCompressedControl {
    private static final byte[] MAGIC = {'G', 'B', 'C', 'Z', '0', '0', '0', '1'};

    static byte[] decode(byte[] stored, int limit, PublicObjectCache.Cancellation cancellation) throws Exception {
        if (stored.length < MAGIC.length || !Arrays.equals(stored, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
            PublicContentIO.require(stored.length <= limit, "Control size limit");
            return stored;
        }
        PublicContentIO.require(stored.length >= 14, "Truncated compressed control header");
        long declared = (stored[8] & 255L) | (stored[9] & 255L) << 8 | (stored[10] & 255L) << 16 | (stored[11] & 255L) << 24;
        PublicContentIO.require(declared <= limit, "Compressed control decoded limit");
        Inflater inflater = new Inflater(); byte[] output = new byte[(int) declared + 1]; int size = 0; try {
            inflater.setInput(stored, 12, stored.length - 12);
            // One spare output byte makes a stream that decodes too far fail the size check; zero
            // progress before the end means truncated or stalled data.
            while (!inflater.finished()) {
                if (cancellation.cancelled()) throw new InterruptedIOException("Compressed control cancelled");
                int produced = inflater.inflate(output, size, output.length - size); size += produced;
                PublicContentIO.require(size <= declared, "Compressed control decoded limit");
                if (inflater.finished()) break;
                PublicContentIO.require(produced > 0 && !inflater.needsDictionary() && !inflater.needsInput(), "Truncated or stalled compressed control");
            }
            PublicContentIO.require(size == declared && inflater.getRemaining() == 0, "Trailing or short compressed control");
        } finally { inflater.end(); }
        return Arrays.copyOf(output, size);
    }

    private PublicCompressedControl() {
    }
}
