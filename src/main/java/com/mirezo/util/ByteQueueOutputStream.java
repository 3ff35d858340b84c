/*
 * An OutputStream that appends every byte written to it to the ByteQueue it was given. A single
 * byte goes in as a one-byte array, so bulk writes cost less per byte.
 */
package com.mirezo.util;

import java.io.OutputStream;

final class ByteQueueOutputStream extends OutputStream {
    final ByteQueue queue;

    ByteQueueOutputStream(ByteQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void write(int b) {
        // The cast keeps only the low eight bits, as OutputStream.write(int) specifies.
        this.queue.append(new byte[]{(byte) b});
    }

    /**
     * Writing appends to the queue, which grows as needed.
     */
    @Override
    public final void write(byte[] src, int offset, int count) {
        this.queue.append(src, offset, count);
    }
}
