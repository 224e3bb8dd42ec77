/*
 * Integer helpers for CLDC, which has no Math.sqrt on integers.
 */
package app.client.util;

public final class MathUtil {

    public static int unsignedByte(int i) {
        if (i < 0) {
            return 256 + i;
        }

        return i;
    }

    /**
     * Integer square root, rounded down; negative values give 0.
     */
    public static long sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = 0;
        long bit = 1L << 62;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
