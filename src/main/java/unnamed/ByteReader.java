package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one numbered data record, the resource records/<n>.bin. The bytes of the last record
 * opened stay cached until clearCache(), so opening it again does not reload it. Shorts are
 * signed 16-bit little-endian.
 */
final class ByteReader {

    private static int cachedRecord = -1;
    private static byte cachedData[];

    private byte data[];
    private int position;

    ByteReader(int record) throws IOException {
        // A different record, or nothing cached since clearCache, is read in full. Readers of the
        // same record then share this one array.
        if (record != cachedRecord || cachedData == null) {
            InputStream in = ByteReader.class.getResourceAsStream("/records/" + record + ".bin");
            cachedData = in.readAllBytes();
            in.close();
            cachedRecord = record;
        }
        data = cachedData;
        position = 0;
    }

    /** The next byte, 0..255. */
    int read() {
        // Reading past the end, or after close(), throws.
        return data[position++] & 0xff;
    }

    short readShort() {
        int low = read();
        // The first byte is the low one: 0x34 then 0x12 give 0x1234, and 0xFF 0xFF give -1.
        return (short) (low | read() << 8);
    }

    /** Bytes left to read. */
    int available() {
        return data.length - position;
    }

    void close() {
        data = null;
    }

    static void clearCache() {
        cachedRecord = -1;
        cachedData = null;
    }
}
