/*
 * Extends BoxBase by passing its header fields straight to the base constructor, and adds a static
 * reader for big-endian 32-bit integers.
 */
package app.media;

import container.BoxBase;
import container.BoxHeader;
import container.BoxSource;

public final class Mp4Box extends BoxBase {

    /** Reads a big-endian 32-bit integer from {@code data} starting at {@code offset}. */
    public static int readInt(int offset, byte[] data) {
        // Masking with 0xff keeps negative bytes from sign-extending; for example, bytes 00 00 01
        // 02 give 258. offset+3 must be inside the array.
        int high = (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8;
        return data[offset + 3] & 0xff | high;
    }

    public Mp4Box(BoxSource source, BoxHeader headerLease, long startOffset, long size, long headerSize, long extendedSize, long payloadSize, int verFlags) {
        super(source, headerLease, startOffset, size, headerSize, extendedSize, payloadSize, verFlags);
    }
}
