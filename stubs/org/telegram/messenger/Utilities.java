// Stand-in for the messenger core's Utilities: callback types, clamps, the shared background queues,
// random sources, number parsing and a stack blur (see README).
package org.telegram.messenger;

import android.graphics.Bitmap;

import java.security.SecureRandom;
import java.util.Random;

public class Utilities {

    public static final SecureRandom random = new SecureRandom();
    public static final Random fastRandom = new Random(random.nextLong());

    public static volatile DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    public static volatile DispatchQueue globalQueue = new DispatchQueue("globalQueue");

    public interface Callback<T> {
        void run(T arg);
    }

    public interface Callback2<T, T2> {
        void run(T arg, T2 arg2);
    }

    public interface Callback3<T, T2, T3> {
        void run(T arg, T2 arg2, T3 arg3);
    }

    public interface CallbackReturn<Arg, ReturnType> {
        ReturnType run(Arg arg);
    }

    public interface Callback2Return<T1, T2, ReturnType> {
        ReturnType run(T1 arg, T2 arg2);
    }

    public static int clamp(int value, int maxValue, int minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static long clamp(long value, long maxValue, long minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static float clamp(float value, float maxValue, float minValue) {
        if (Float.isNaN(value)) {
            return minValue;
        }
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static double clamp(double value, double maxValue, double minValue) {
        if (Double.isNaN(value)) {
            return minValue;
        }
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static float clamp01(float value) {
        return clamp(value, 1f, 0f);
    }

    public static String MD5(String md5) {
        if (md5 == null) {
            return null;
        }
        try {
            byte[] array = java.security.MessageDigest.getInstance("MD5").digest(md5.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            FileLog.e(e);
        }
        return null;
    }

    public static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    // The first run of digits (with a leading minus) in the text, else 0.
    public static Integer parseInt(CharSequence value) {
        Long result = parseLong(value);
        return result == null ? 0 : (int) (long) result;
    }

    public static Long parseLong(CharSequence value) {
        if (value == null) {
            return 0L;
        }
        long result = 0;
        boolean found = false;
        boolean negative = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                if (!found && i > 0 && value.charAt(i - 1) == '-') {
                    negative = true;
                }
                found = true;
                result = result * 10 + (c - '0');
            } else if (found) {
                break;
            }
        }
        return negative ? -result : result;
    }

    // Blurs a mutable ARGB bitmap in place: three box-blur passes each way approximate a gaussian.
    public static void stackBlurBitmap(Bitmap bitmap, int radius) {
        // The core runs this blur in native code; here it is plain Java over two int copies of the
        // whole bitmap, and a null or immutable bitmap or a radius under 1 returns without
        // touching anything.
        if (bitmap == null || radius < 1 || !bitmap.isMutable()) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            for (int i = -r; i <= r; i++) {
                if (i >= 0 && i < length) {
                    int c = in[horizontal ? line * w + i : i * w + line];
                    a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                    count++;
                }
            }
            for (int i = 0; i < length; i++) {
                out[horizontal ? line * w + i : i * w + line] = (int) (a / count) << 24 | (int) (red / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
                int leave = i - r;
                int enter = i + r + 1;
                if (leave >= 0) {
                    int c = in[horizontal ? line * w + leave : leave * w + line];
                    a -= c >>> 24; red -= (c >> 16) & 0xff; g -= (c >> 8) & 0xff; b -= c & 0xff;
                    count--;
                }
                if (enter < length) {
                    int c = in[horizontal ? line * w + enter : enter * w + line];
                    a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                    count++;
                }
            }
        }
    }
}
