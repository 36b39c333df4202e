/*
 * Checks small helpers: RangeInputStream reading a window of a file through RandomAccessSource,
 * RowStateTracker handing out, marking and reusing row numbers, IdGenerator's random ids, and
 * DefaultSizedBuffer's growth.
 */
package IxtaTia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

    @Test
    void rangeInputStreamReadsItsRange(@TempDir Path dir) throws Exception {
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Path file = Files.write(dir.resolve("data"), data);
        try (RandomAccessSource source = new RandomAccessSource(file.toFile())) {
            // Offset 5 with length 10 covers bytes 5 to 14. Two streams on one source keep their
            // own positions, so whole still reads 0 after in has read 5.
            RangeInputStream in = new RangeInputStream(source, 5, 10);
            RangeInputStream whole = new RangeInputStream(source, 0, 20);
            assertEquals(5, in.read());
            assertEquals(0, whole.read());
            // After reading byte 5 and skipping 2, the position is 8. The read then stops at the
            // range's end with 7 bytes (8 to 14), not at the buffer's 20.
            assertEquals(2, in.skip(2));
            byte[] buf = new byte[20];
            assertEquals(7, in.read(buf, 0, 20));
            assertArrayEquals(Arrays.copyOfRange(data, 8, 15), Arrays.copyOf(buf, 7));
            assertEquals(-1, in.read(buf, 0, 20));
            assertEquals(-1, in.read());
            // At the end of the range, read gives -1 and skip gives 0.
            assertEquals(0, in.skip(1));

            // A range past the file's end reads short and keeps count of what it read.
            RangeInputStream past = new RangeInputStream(source, 15, 10);
            // Offset 15 with length 10 on a 20-byte file finds only bytes 15 to 19, so it reads 5.
            // available reports the 10 - 5 = 5 bytes of range left.
            assertEquals(5, past.read(buf, 0, 10));
            assertEquals(-1, past.read());
            assertEquals(5, past.available());
            // A length of 2^32 does not fit in an int, so available caps at Integer.MAX_VALUE.
            assertEquals(Integer.MAX_VALUE, new RangeInputStream(source, 0, 1L << 32).available());
        }
    }

    @Test
    void rowStateTrackerHandsOutMarksAndReusesRows() throws Exception {
        RowStateTracker rows = new RowStateTracker();
        // Rows count from 0. A row marked pending comes back from takeMarkedRows as the string "1"
        // and is not handed out again (the next row is 2) until reactivateRows frees it. Marking a
        // row never acquired (3) or a negative row throws, and reset starts again at 0.
        assertEquals(0, rows.acquireRow());
        assertEquals(1, rows.acquireRow());
        rows.markRowPending(1);
        assertEquals(List.of("1"), rows.takeMarkedRows());
        assertEquals(2, rows.acquireRow());
        rows.reactivateRows();
        assertEquals(1, rows.acquireRow());
        assertEquals(List.of(), rows.takeMarkedRows());
        assertThrows(SchemaException.class, () -> rows.markRowPending(3));
        assertThrows(SchemaException.class, () -> rows.markRowPending(-1));
        rows.reset();
        assertEquals(0, rows.acquireRow());
    }

    @Test
    void idGeneratorGivesRandomHexIds() {
        String id = IdGenerator.newRandomId();
        // An id is 1 to 8 lowercase hex digits, so it can be shorter than 8.
        assertTrue(id.matches("[0-9a-f]{1,8}"), id);
        assertNotEquals(id, IdGenerator.newRandomId());
    }

    @Test
    void defaultSizedBufferGrowsPastItsStartingCapacity() {
        byte[] data = "0123456789abcdef".getBytes();
        DefaultSizedBuffer buffer = new DefaultSizedBuffer();
        // Two appends, the second taken from offset 8, give the first 15 bytes in order.
        buffer.append(data, 0, 8);
        buffer.append(data, 8, 7);
        assertArrayEquals(Arrays.copyOf(data, 15), buffer.toByteArray());
    }
}
