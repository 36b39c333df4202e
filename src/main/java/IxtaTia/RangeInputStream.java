/*
 * Reads the byte range from start to start plus length of a RandomAccessSource, keeping its own
 * position and seeking the source there before every read. Reads and skips stop at the end of the
 * range, where reads return -1.
 */
package IxtaTia;

import java.io.IOException;
import java.io.InputStream;

class RangeInputStream extends InputStream {
    RandomAccessSource source;
    long position;
    long end;

    public RangeInputStream(RandomAccessSource source, long start, long length) {
        this.source = source;
        this.position = start;
        this.end = start + length;
    }

    @Override
    public int available() {
        // Remaining bytes, capped to the int range.
        return (int)Math.min(this.end - this.position, Integer.MAX_VALUE);
    }

    @Override
    public int read() throws IOException {
        if (this.position == this.end) {
            return -1;
        } else {
            this.source.seek(this.position);
            int value = this.source.read();
            // Position advances only when a byte was read, so a -1 from the source leaves it
            // unchanged.
            if (value >= 0) {
                ++this.position;
            }

            return value;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        // Requests are clipped to the remaining bytes, so 8 requested with 5 left reads at most 5;
        // -1 comes only when clipping leaves 0, so a request of 0 with bytes left still reaches
        // the source.
        if ((long)count > this.end - this.position) {
            count = (int)(this.end - this.position);
            if (count == 0) {
                return -1;
            }
        }

        this.source.seek(this.position);
        int bytesRead = this.source.read(buffer, offset, count);
        if (bytesRead > 0) {
            this.position += (long)bytesRead;
        }

        return bytesRead;
    }

    @Override
    public long skip(long count) {
        // Negative counts skip nothing; skipping moves the position without touching the source
        // and stops at the range end.
        if (count < 0L) {
            return 0L;
        } else {
            if (count > this.end - this.position) {
                count = this.end - this.position;
            }

            this.position += count;
            return count;
        }
    }
}
