/*
 * Produces a key-dependent pseudo-random byte stream with the RC4 algorithm: the constructor runs
 * the key schedule over a 256-entry permutation, and each nextInt call advances the shared i/j
 * indices by four steps.
 */
package com.mirezo.crypto;

public final class Rc4KeyStream {
    private int[] state;
    private int iIndex;
    private int jIndex;

    public Rc4KeyStream(byte[] key) {
        this.state = new int[256];
        this.iIndex = 0;
        this.jIndex = 0;
        for (int n = 0; n < 256; n++) {
            this.state[n] = n;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Precedence makes this (j + state[i] + key byte) & 0xff, so negative key bytes still
            // land in 0..255; an empty key throws ArithmeticException from the modulo.
            j = j + this.state[i] + key[i % key.length] & 0xff;
            swap(i, j);
        }
    }

    private void swap(int i, int j) {
        int temp = this.state[i];
        this.state[i] = this.state[j];
        this.state[j] = temp;
    }

    private int nextByte() {
        this.iIndex = (this.iIndex + 1 & 0xff);
        this.jIndex = (this.jIndex + this.state[this.iIndex] & 0xff);
        swap(this.iIndex, this.jIndex);
        int index = (this.state[this.iIndex] + this.state[this.jIndex] & 0xff);
        return this.state[index];
    }

    // Four key stream bytes, least significant first.
    public final int nextInt() {
        return nextByte() + (nextByte() << 8) + (nextByte() << 16) + (nextByte() << 24);
    }
}
