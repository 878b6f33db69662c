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
     * Starts empty with both positions at 0. The capacity stays fixed.
     */
    public RingBuffer(int capacity) {
        this.buffer = new byte[capacity];
        this.writePos = 0;
        this.readPos = 0;
        this.unwrapped = true;
    }

    private int free() {
        return this.buffer.length - available();
    }

    /**
     * Copies at most free() bytes from the start of data, and input beyond the free space is
     * dropped. Returns the number of bytes stored.
     */
    private int copyIn(byte[] data, int count) {
        if (count > free()) {
            count = free();
        }
        // The write passes the end of the array, so the first part fills the tail and the rest
        // restarts at 0, leaving writePos behind readPos.
        if (this.writePos + count > this.buffer.length) {
            int length = this.buffer.length - this.writePos;
            System.arraycopy(data, 0, this.buffer, this.writePos, length);
            System.arraycopy(data, length, this.buffer, 0, count - length);
            this.writePos = count - length;
            this.unwrapped = false;
        } else {
            System.arraycopy(data, 0, this.buffer, this.writePos, count);
            // Filling exactly up to the end also wraps writePos to 0.
            if (this.writePos + count >= this.buffer.length) {
                this.writePos = 0;
                this.unwrapped = false;
            } else {
                this.writePos += count;
            }
        }
        return count;
    }

    /**
     * Copies at most available() bytes into the start of data. On an empty buffer nothing is
     * copied and 0 is returned.
     */
    private int copyOut(byte[] data, int count) {
        if (count > available()) {
            count = available();
        }
        if (this.readPos + count > this.buffer.length) {
            int length = this.buffer.length - this.readPos;
            System.arraycopy(this.buffer, this.readPos, data, 0, length);
            System.arraycopy(this.buffer, 0, data, length, count - length);
            this.readPos = count - length;
        } else {
            System.arraycopy(this.buffer, this.readPos, data, 0, count);
            if (this.readPos + count >= this.buffer.length) {
                this.readPos = 0;
            } else {
                // still wrapped: the data continues past the end of the array
                this.readPos += count;
                return count;
            }
        }
        // A read that reaches or crosses the end of the array puts readPos back behind writePos,
        // so the data is contiguous again. Example: with capacity 8, readPos 6 and writePos 3,
        // reading 4 copies 6..7 and then 0..1, leaving readPos at 2 with 1 byte left.
        this.unwrapped = true;
        return count;
    }

    public final int available() {
        if (this.unwrapped) {
            return this.writePos - this.readPos;
        }
        // When writePos equals readPos here, this counts a full buffer, not an empty one. With
        // capacity 8, readPos 6 and writePos 3 it gives 3 + 2 = 5.
        return this.writePos + (this.buffer.length - this.readPos);
    }

    public final int write(byte[] data, int count) {
        return copyIn(data, count);
    }

    public final int read(byte[] data, int count) {
        return copyOut(data, count);
    }
}
