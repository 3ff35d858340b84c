/*
 * Adapts a ByteQueue to InputStream: reads consume bytes from the queue's front, and an empty
 * queue reports end of stream.
 */
package com.mirezo.util;

import java.io.InputStream;

final class ByteQueueInputStream extends InputStream {
    final ByteQueue queue;

    ByteQueueInputStream(ByteQueue queue) {
        this.queue = queue;
    }

    @Override
    public final int available() {
        return this.queue.getSize();
    }

    @Override
    public final int read() {
        byte[] buf = new byte[1];
        // Masking turns a signed byte into 0..255, so only an empty queue yields -1.
        return read(buf, 0, 1) <= 0 ? -1 : buf[0] & 255;
    }

    @Override
    public final int read(byte[] dst, int offset, int count) {
        if (this.queue.getSize() == 0) {
            return -1;
        }
        int clamped = Math.min(count, this.queue.getSize());
        this.queue.drainTo(dst, offset, clamped);
        return clamped;
    }
}
