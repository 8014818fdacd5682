/*
 * Reads a classpath resource fully into a byte array: openResource() wraps the stream from
 * getResourceAsStream, readAllBytes() drains it in 4096-byte chunks, and loadResource() joins the
 * two and closes the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceReader {
    private ResourceReader() {
    }

    public static byte[] readAllBytes(InputStream inputStream)
        throws IOException {
        // Full 4096-byte chunks are queued while used tracks the partly filled current one; e.g.
        // 5000 bytes end as one queued chunk plus 904 bytes in current, giving a 5000-byte result.
        Vector chunks = new Vector();
        byte[] current = new byte[4096];
        int used = 0;
        int read = 0;

        while (true) {
            // read starts at 0, so the first pass only checks; a full buffer is queued before the
            // next read, which keeps the requested length positive.
            used += read;
            if (used == 4096) {
                chunks.addElement(current);
                current = new byte[4096];
                used = 0;
            }

            read = inputStream.read(current, used, 4096 - used);
            if (read == -1) {
                break;
            }
        }

        int chunkCount = chunks.size();
        byte[] result = new byte[chunkCount * 4096 + used];

        for (int index = 0; index < chunkCount; index++) {
            System.arraycopy(
                (byte[]) chunks.elementAt(index),
                0,
                result,
                index * 4096,
                4096
            );
        }

        if (used > 0) {
            System.arraycopy(current, 0, result, chunkCount * 4096, used);
        }

        return result;
    }

    public static byte[] loadResource(String resourcePath, String unusedSuffix) {
        byte[] data = null;
        // Any exception while opening, reading or closing is caught and null is returned; a
        // missing resource ends this way too.
        try {
            InputStream input = openResource(resourcePath, null);

            try {
                data = readAllBytes(input);
            } finally {
                input.close();
            }
        } catch (Exception ignored) {
        }
        return data;
    }

    public static final DataInputStream openResource(
        String resourcePath,
        String unusedSuffix
    ) {
        // The path is resolved through the String class, so a path without a leading slash is
        // taken relative to the java.lang package.
        InputStream input = resourcePath.getClass().getResourceAsStream(resourcePath);
        return new DataInputStream(input);
    }
}
