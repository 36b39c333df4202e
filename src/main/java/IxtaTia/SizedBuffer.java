package IxtaTia;

import java.util.Arrays;

/**
 * A byte buffer whose capacity grows as bytes are appended.
 */
class SizedBuffer {
    private byte[] buffer = new byte[0];
    private int size;

    /** Sets the room for bytes; bytes past the new capacity are dropped. */
    public void setCapacity(int capacity) {
        this.buffer = Arrays.copyOf(this.buffer, capacity);
        this.size = Math.min(this.size, capacity);
    }

    public void append(byte[] data, int offset, int length) {
        if (this.size + length > this.buffer.length) {
            // Grows to at least double: holding 10 bytes in a 12-byte array, appending 3 grows it
            // to 24.
            this.setCapacity(Math.max(this.size + length, this.buffer.length * 2));
        }
        System.arraycopy(data, offset, this.buffer, this.size, length);
        this.size += length;
    }

    public byte[] toByteArray() {
        // Returns only the written bytes, not the spare capacity.
        return Arrays.copyOf(this.buffer, this.size);
    }
}
