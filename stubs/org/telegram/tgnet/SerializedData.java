// Stand-in for the messenger core's SerializedData: a growable little-endian byte buffer that
// TL objects write themselves to and read themselves back from (see README).
package org.telegram.tgnet;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SerializedData {

    private final ByteArrayOutputStream out;
    private final byte[] in;
    private int position;

    public SerializedData() {
        out = new ByteArrayOutputStream();
        in = null;
    }

    public SerializedData(byte[] data) {
        out = null;
        in = data;
    }

    public byte[] toByteArray() {
        return out != null ? out.toByteArray() : in.clone();
    }

    public void writeInt32(int x) {
        for (int i = 0; i < 4; i++) {
            out.write(x >> (i * 8));
        }
    }

    public void writeInt64(long x) {
        for (int i = 0; i < 8; i++) {
            out.write((int) (x >> (i * 8)));
        }
    }

    /**
     * A byte array is written as a 4-byte length (-1 for null) followed by the raw bytes with no
     * padding, unlike the core's SerializedData, which uses TL's one-byte or 254-plus-3-byte
     * length prefix and pads to a multiple of 4.
     */
    public void writeByteArray(byte[] b) {
        writeInt32(b == null ? -1 : b.length);
        if (b != null) {
            out.write(b, 0, b.length);
        }
    }

    public void writeString(String s) {
        writeByteArray(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    public void writeDouble(double d) {
        writeInt64(Double.doubleToRawLongBits(d));
    }

    private boolean has(int n, boolean exception) {
        if (position + n > in.length) {
            if (exception) {
                throw new RuntimeException("SerializedData: read past the end");
            }
            return false;
        }
        return true;
    }

    public int readInt32(boolean exception) {
        if (!has(4, exception)) {
            return 0;
        }
        int x = 0;
        for (int i = 0; i < 4; i++) {
            x |= (in[position++] & 0xff) << (i * 8);
        }
        return x;
    }

    public long readInt64(boolean exception) {
        if (!has(8, exception)) {
            return 0;
        }
        long x = 0;
        for (int i = 0; i < 8; i++) {
            x |= (long) (in[position++] & 0xff) << (i * 8);
        }
        return x;
    }

    public byte[] readByteArray(boolean exception) {
        int n = readInt32(exception);
        if (n < 0 || !has(n, exception)) {
            return null;
        }
        byte[] b = new byte[n];
        System.arraycopy(in, position, b, 0, n);
        position += n;
        return b;
    }

    public String readString(boolean exception) {
        byte[] b = readByteArray(exception);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public double readDouble(boolean exception) {
        return Double.longBitsToDouble(readInt64(exception));
    }
}
