/*
 * Integer helpers shared by the game: big-endian packing for save buffers, rectangles stored as
 * {left, top, right, bottom} with the right and bottom edges outside, distances, angles in
 * degrees (0 points along +x, 90 along +y, the screen's down) and random ranges.
 */
public final class MathUtil {
    /**
     * Sine of 0 to 90 degrees in steps of 5, scaled by 256.
     */
    private static final short[] SINE = {
            0, 22, 44, 66, 88, 108, 128, 147, 165, 181,
            196, 210, 222, 232, 241, 247, 252, 255, 256};

    public static void putInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >> 24);
        buf[offset + 1] = (byte) (value >> 16);
        buf[offset + 2] = (byte) (value >> 8);
        buf[offset + 3] = (byte) value;
    }

    public static int getInt(byte[] buf, int offset) {
        return (buf[offset] << 24) | ((buf[offset + 1] & 0xff) << 16)
                | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
    }

    public static boolean contains(int[] rect, int x, int y) {
        return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    public static boolean intersects(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * True when inner lies wholly inside outer, edges included.
     */
    public static boolean encloses(int[] outer, int[] inner) {
        return inner[0] >= outer[0] && inner[1] >= outer[1]
                && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    /**
     * Grows the rectangle by n on every side; in place when inPlace, else into a new array.
     */
    public static int[] inflate(int[] rect, int n, boolean inPlace) {
        int[] r = inPlace ? rect : new int[4];
        r[0] = rect[0] - n;
        r[1] = rect[1] - n;
        r[2] = rect[2] + n;
        r[3] = rect[3] + n;
        return r;
    }

    /**
     * Rounded-down length of (dx, dy).
     */
    public static int distance(int dx, int dy) {
        int sq = dx * dx + dy * dy;
        int r = 0;
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            if ((r + bit) * (r + bit) <= sq) r += bit;
        }
        return r;
    }

    /**
     * Direction of (dx, dy) in degrees, 0 to 359: to the nearest 5 degrees when exact, else to the
     * nearest of the eight compass directions.
     */
    public static int angle(int dx, int dy, boolean exact) {
        int ax = Math.abs(dx), ay = Math.abs(dy);
        // the smallest step whose tangent reaches ay / ax
        int k = 0;
        while (k < 18 && ax * SINE[k] < ay * SINE[18 - k]) k++;
        if (k > 0 && ax * SINE[k] - ay * SINE[18 - k] > ay * SINE[19 - k] - ax * SINE[k - 1]) k--;
        int a = k * 5;
        if (dx < 0) a = 180 - a;
        if (dy < 0) a = 360 - a;
        if (!exact) a = (a + 22) / 45 * 45;
        return a % 360;
    }

    public static int projectX(int r, int a) {
        return r * sin(a + 90) >> 8;
    }

    public static int projectY(int r, int a) {
        return r * sin(a) >> 8;
    }

    private static int sin(int a) {
        a = wrap(a, 360);
        int s = a % 180;
        int v = SINE[(s > 90 ? 180 - s : s) / 5];
        return a < 180 ? v : -v;
    }

    /**
     * A random value from lo to hi, both ends included.
     */
    public static int randomRange(int lo, int hi) {
        return lo + Actor.randomInt(hi - lo + 1);
    }

    /**
     * Brings i into 0 to n - 1, so -1 becomes n - 1 and n becomes 0.
     */
    public static int wrap(int i, int n) {
        return (i % n + n) % n;
    }
}
