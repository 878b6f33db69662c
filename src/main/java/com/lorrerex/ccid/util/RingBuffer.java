package com.lorrerex.ccid.util;

/**
 * Circular byte queue. When unwrapped is true, the readable bytes run contiguously from readPos up
 * to writePos. Otherwise they run from readPos to the end of the array and continue from 0 up to
 * writePos.
 */
public final class RingBuffer {
    byte[] buffer;
    int readPos;
    boolean unwrapped;
    int writePos;

    /**
     * Starts empty with both positions at 0. The capacity stays fixed at i bytes.
     */
    public RingBuffer(int i) {
        this.buffer = new byte[i];
        this.writePos = 0;
        this.readPos = 0;
        this.unwrapped = true;
    }

    private int free() {
        return this.buffer.length - available();
    }

    /**
     * Copies at most free() bytes from the start of bArr, and input beyond the free space is
     * dropped. Returns the number of bytes stored.
     */
    private int copyIn(byte[] bArr, int i) {
        int i2 = i - 0;
        if (i2 > free()) {
            i2 = free();
        }
        // The write passes the end of the array, so the first part fills the tail and the rest
        // restarts at 0, leaving writePos behind readPos.
        if (this.writePos + i2 > this.buffer.length) {
            int length = this.buffer.length - this.writePos;
            System.arraycopy(bArr, 0, this.buffer, this.writePos, length);
            System.arraycopy(bArr, 0 + length, this.buffer, 0, i2 - length);
            this.writePos = i2 - length;
            this.unwrapped = false;
        } else {
            int length2 = this.buffer.length;
            System.arraycopy(bArr, 0, this.buffer, this.writePos, i2);
            // Filling exactly up to the end also wraps writePos to 0.
            if (this.writePos + i2 >= length2) {
                this.writePos = 0;
                this.unwrapped = false;
            } else {
                this.writePos += i2;
            }
        }
        return i2;
    }

    /**
     * Copies at most available() bytes into the start of bArr. On an empty buffer nothing is
     * copied and 0 is returned.
     */
    private int copyOut(byte[] bArr, int i) {
        if (i > available()) {
            i = available();
        }
        if (this.readPos + i > this.buffer.length) {
            int length = this.buffer.length - this.readPos;
            System.arraycopy(this.buffer, this.readPos, bArr, 0, length);
            System.arraycopy(this.buffer, 0, bArr, 0 + length, i - length);
            this.readPos = i - length;
        } else {
            int length2 = this.buffer.length;
            System.arraycopy(this.buffer, this.readPos, bArr, 0, i);
            if (this.readPos + i >= length2) {
                this.readPos = 0;
            } else {
                // still wrapped: the data continues past the end of the array
                this.readPos += i;
                return i;
            }
        }
        // A read that reaches or crosses the end of the array puts readPos back behind writePos,
        // so the data is contiguous again. Example: with capacity 8, readPos 6 and writePos 3,
        // reading 4 copies 6..7 and then 0..1, leaving readPos at 2 with 1 byte left.
        this.unwrapped = true;
        return i;
    }

    public final int available() {
        if (this.unwrapped) {
            return this.writePos - this.readPos;
        }
        // When writePos equals readPos here, this counts a full buffer, not an empty one. With
        // capacity 8, readPos 6 and writePos 3 it gives 3 + 2 = 5.
        return this.writePos + (this.buffer.length - this.readPos);
    }

    public final int write(byte[] bArr, int i) {
        return copyIn(bArr, i);
    }

    public final int read(byte[] bArr, int i) {
        return copyOut(bArr, i);
    }
}
