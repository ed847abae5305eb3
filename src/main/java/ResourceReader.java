/*
 * Reads records from a packed resource: a 2-byte big-endian record count, one 2-byte length per
 * record, then the record bytes back to back. Any public reader parses the table through open() on
 * first use, and offsets[] holds each record's absolute start. One forward stream is shared:
 * readNext and readInto consume the record at index and move past it, while seek skips ahead or
 * reopens the resource to go back, using position to measure the gap. close releases the stream;
 * the next call reopens it and starts again from the first record.
 */
import java.io.IOException;
import java.io.InputStream;

/*
  Packed resource file reader: a record count, a table of record lengths,
  then the records one after another.
 */

public final class ResourceReader {
    private String resourcePath;
    private int count;
    private int[] offsets;
    private short[] lengths;
    private int index;
    private int position;
    private int dataStart;
    private InputStream stream;
    private boolean opened;
    public byte[] buffer;
    public boolean ready;

    public ResourceReader(String path) {
        this.resourcePath = path;
    }

    // parse the record table and prime the stream
    private void open() {
        try {
            this.stream = getClass().getResourceAsStream(this.resourcePath);
            this.count = (this.stream.read() << 8) + this.stream.read();
            this.offsets = new int[this.count];
            this.lengths = new short[this.count];
            // Data starts after the count and the length table: 3 records put it at byte 8.
            int pos = (this.count + 1) * 2;
            this.dataStart = pos;
            for (int i = 0; i < this.count; i++) {
                this.offsets[i] = pos;
                this.lengths[i] = (short) ((this.stream.read() << 8) + this.stream.read());
                pos += this.lengths[i];
            }
            this.position = this.dataStart;
            this.index = 0;
            this.opened = true;
            this.ready = true;
        } catch (Exception ignored) {
        }
    }

    // close the stream and drop the buffer
    public final void close() {
        if (!this.opened) {
            return;
        }
        try {
            this.stream.close();
            this.buffer = null;
            this.opened = false;
        } catch (IOException ignored) {
        }
    }

    /**
     * The table is parsed on demand; an empty table gives 0.
     */
    public final int maxRecordSize() {
        if (!this.opened) {
            open();
        }
        short max = 0;
        for (int i = 0; i < this.lengths.length; i++) {
            if (this.lengths[i] > max) {
                max = this.lengths[i];
            }
        }
        return max;
    }

    // read the next record and advance the cursor
    public final byte[] readNext() {
        if (!this.opened) {
            open();
        }
        try {
            short length = this.lengths[this.index];
            this.buffer = new byte[length];
            // read can return fewer bytes than requested, so the loop repeats until the whole
            // record is in the new buffer.
            for (int off = 0; off < length; off += this.stream.read(this.buffer, off, length - off)) {
            }
            this.position += length;
            this.index++;
            return this.buffer;
        } catch (IOException e) {
            return null;
        }
    }

    public final byte[] readRecord(int record) {
        if (!this.opened) {
            open();
        }
        seek(record);
        return readNext();
    }

    /**
     * Same cursor handling as readNext, but it fills the caller's array, which must hold
     * currentLength() bytes, and returns the count read.
     */
    public final int readInto(byte[] target) {
        if (!this.opened) {
            open();
        }
        try {
            short length = this.lengths[this.index];
            int off = 0;
            while (off < length) {
                off += this.stream.read(target, off, length - off);
            }
            this.position += length;
            this.index++;
            return off;
        } catch (IOException e) {
            return 0;
        }
    }

    // move to a record, reopening the stream to go backwards
    public final void seek(int target) {
        if (!this.opened) {
            open();
        }
        try {
            // Going forward skips only the gap between the cursor and the target's start.
            if (target > this.index) {
                int delta = this.offsets[target] - this.position;
                skipBytes(delta);
                this.index = target;
            } else if (target < this.index) {
                // A fresh stream starts at byte 0, so skipping offsets[target] lands exactly on
                // the record.
                this.stream.close();
                this.stream = getClass().getResourceAsStream(this.resourcePath);
                int offset = this.offsets[target];
                this.position = 0;
                skipBytes(offset);
                this.index = target;
            }
        } catch (IOException ignored) {
        }
    }

    public final int currentLength() {
        if (!this.opened) {
            open();
        }
        return this.lengths[this.index];
    }

    /**
     * skip may skip fewer bytes than asked, so it repeats until n bytes are passed, and position
     * then advances by n.
     */
    private void skipBytes(int n) throws IOException {
        long skipped = this.stream.skip(n);
        while (skipped < n) {
            skipped += this.stream.skip(n - skipped);
        }
        this.position += n;
    }
}
