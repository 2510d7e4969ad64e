/*
 * Reads only the bytes an input stream reports as waiting, without waiting for more, and sizes the
 * result to what was actually read.
 */
package me.dortemex.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ReadHelper {
    /**
     * Returns the bytes already waiting in the stream, an empty array when none wait. Never blocks.
     */
    public byte[] read(InputStream in) throws IOException {
        byte[] buffer = new byte[in.available()];
        int count = in.read(buffer, 0, buffer.length);
        // A count of -1 at end of stream becomes an empty array, and a short read is trimmed to
        // its count.
        return count == buffer.length ? buffer : Arrays.copyOf(buffer, Math.max(count, 0));
    }
}
