package z.playw.j2me.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the suite's resources.
 */
public final class ResourceLoader {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /**
     * Reads a resource of the suite whole.
     *
     * @return its bytes, or null when the suite has no such resource
     */
    public byte[] getResource(String name) {
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            byte[] data = new byte[1024];
            int length = 0;
            for (int read; (read = in.read(data, length, data.length - length)) > 0; ) {
                length += read;
                if (length == data.length) {
                    byte[] larger = new byte[length * 2];
                    System.arraycopy(data, 0, larger, 0, length);
                    data = larger;
                }
            }
            in.close();
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the numbers of a text resource: decimal or 0x hexadecimal, split by white space;
     * '#' starts a comment that runs to the end of the line.
     */
    public static int[] numbers(byte[] data) {
        int[] values = new int[data.length / 2 + 1];
        int count = 0;
        int start = -1;
        boolean comment = false;
        for (int i = 0; i <= data.length; i++) {
            char c = i < data.length ? (char) data[i] : '\n';
            if (c == '#') {
                comment = true;
            } else if (c == '\n') {
                comment = false;
            }
            if (!comment && c > ' ') {
                if (start < 0) {
                    start = i;
                }
            } else if (start >= 0) {
                String token = new String(data, start, i - start);
                values[count++] = token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16) : Integer.parseInt(token);
                start = -1;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }
}
