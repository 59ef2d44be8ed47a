package com.belberex.funtastic.core;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A utility class that helps to work with binary data written out in chunks.
 */
final public class ChunkedByteBlob {

    private final int totalSize;
    private final int chunkSize;
    private final int totalChunks;
    private final byte[][] chunks;

    /** Constructs chunked byte blob with the given chunkSize */
    public ChunkedByteBlob(int totalSize, int chunkSize) {
        if (totalSize <= 0) {
            throw new IllegalArgumentException("totalSize is <= 0: " + totalSize);
        }
        // A chunkSize of zero or less is not rejected here; this check only ensures at least one
        // full chunk fits.
        if (totalSize < chunkSize) {
            throw new IllegalArgumentException("totalSize " + totalSize +
                    " is < chunkSize " + chunkSize);
        }
        this.totalSize = totalSize;
        this.chunkSize = chunkSize;
        // Rounds up so a partial tail gets its own chunk, e.g. 10 bytes in chunks of 4 gives 3
        // chunks.
        totalChunks = (int) Math.ceil((double) totalSize / chunkSize);
        chunks = new byte[totalChunks][];

        // Every chunk is chunkSize long except the last, which holds the remainder, e.g. 4, 4, 2.
        for (int i = 0, sizeLeft = totalSize, arrayLeft = totalChunks;
        arrayLeft > 0; ) {
            final int nextChunk = Math.min(sizeLeft, chunkSize);
            sizeLeft -= nextChunk;
            chunks[i] = new byte[nextChunk];
            i++;
            arrayLeft--;
        }
    }

    /** Returns the total size of this byte blob */
    public int totalSize() {
        return totalSize;
    }

    /** Returns the total number of chunks of this byte blob */
    public int totalChunks() {
        return totalChunks;
    }

    /** Returns i-th byte chunk. */
    public byte[] chunk(int i) {
        return chunks[i];
    }

    /** Fills chunks of this byte blob with data from the input stream */
    public void fillFrom(InputStream in) throws IOException {
        for (int i = 0; i < totalChunks(); i++) {
            int size = chunk(i).length;
            // A read may return fewer bytes than asked, so this loops until the chunk is full.
            for (int k = 0; k < size;) {
                int nread = in.read(chunk(i), k, size - k);
                // The stream must hold at least totalSize bytes; ending early throws rather than
                // leaving chunks partly filled.
                if (nread < 0) {
                    throw new EOFException("unexpected EOF");
                }
                k += nread;
            }
        }
    }

    /**
     * Writes the chunks in order, giving exactly totalSize bytes.
     */
    public void writeTo(OutputStream out) throws IOException {
        for (byte[] chunk: chunks) {
            out.write(chunk, 0, chunk.length);
        }
    }

}
