/*
 * Holds a growable FIFO of bytes as a window (offset, size) inside one array: append writes after
 * the window, and drainTo consumes from its front, which ByteQueueInputStream uses for reads.
 * clone hands out a second window over the same array and marks both as shared, so the next append
 * on either one copies before writing.
 */
package com.mirezo.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class ByteQueue implements Cloneable {
    private int offset = 0;
    private int size = 0;
    /**
     * True while another ByteQueue may point at the same array; append must then copy instead of
     * writing in place.
     */
    private boolean shared = false;
    private byte[] buffer;

    public ByteQueue() {
        this.buffer = new byte[32];
    }

    private ByteQueue(byte[] src, int offset, int size) {
        this.buffer = src;
        this.offset = offset;
        this.size = size;
        this.shared = true;
    }

    public final int getSize() {
        return this.size;
    }

    public final ByteQueue append(byte[] data) {
        return append(data, 0, data.length);
    }

    public final ByteQueue append(byte[] data, int off, int len) {
        int newSize = this.size + len;
        // A buffer shared with a clone is copied before it is written to.
        if (this.shared || newSize > this.buffer.length) {
            // New capacity is at least double the old one: a 32-byte buffer holding 30 bytes plus
            // 5 appended grows to 64, and the live bytes move to index 0.
            byte[] newBuffer = new byte[Math.max(Math.max(this.buffer.length << 1, newSize), this.size)];
            System.arraycopy(this.buffer, this.offset, newBuffer, 0, this.size);
            this.buffer = newBuffer;
            this.offset = 0;
            this.shared = false;
        }
        else if (this.offset + newSize > this.buffer.length) {
            // The array has room overall but not after the window, so the live bytes slide to the
            // front instead of growing.
            System.arraycopy(this.buffer, this.offset, this.buffer, 0, this.size);
            this.offset = 0;
        }
        System.arraycopy(data, off, this.buffer, this.offset + this.size, len);
        this.size = newSize;
        return this;
    }

    public final String decode(String encoding) throws UnsupportedEncodingException {
        return new String(this.buffer, this.offset, this.size, encoding);
    }

    /**
     * Callers must pass a count no larger than getSize(); once emptied, a buffer above 1024 bytes
     * is swapped for a fresh 32-byte one to release memory.
     */
    public final ByteQueue drainTo(byte[] dst, int offset, int count) {
        System.arraycopy(this.buffer, this.offset, dst, offset, count);
        this.offset += count;
        this.size -= count;
        if (this.size == 0 && this.buffer.length > 1024) {
            this.buffer = new byte[32];
            this.offset = 0;
            this.shared = false;
        }
        return this;
    }

    public final OutputStream asOutputStream() {
        return new ByteQueueOutputStream(this);
    }

    public final InputStream asInputStream() {
        return new ByteQueueInputStream(this);
    }

    @Override
    public final Object clone() {
        // Both views now share the buffer, so whichever writes first copies it.
        this.shared = true;
        return new ByteQueue(this.buffer, this.offset, this.size);
    }

    @Override
    public final String toString() {
        // Uses the platform default charset, unlike decode, which takes a charset name.
        return new String(this.buffer, this.offset, this.size);
    }
}
