/*
 * Checks MathUtil's pure helpers with fixed values and one loop of random draws. Rectangles are
 * {left, top, right, bottom} arrays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/*
 * The rectangle, wrap, range and direction rules that movement, doors and battles rest on.
 */
public class MathUtilTest {
    @Test
    public void rectanglesIncludeTheirLeftAndTopEdgesOnly() {
        int[] r = {0, 0, 10, 10};
        // The right and bottom edges, 10 here, lie outside. So rectangles meeting at x 10 do not
        // intersect, while a rectangle does enclose an equal one.
        assertTrue(MathUtil.contains(r, 0, 9));
        assertFalse(MathUtil.contains(r, 10, 5));
        assertTrue(MathUtil.intersects(r, new int[]{9, 9, 20, 20}));
        assertFalse(MathUtil.intersects(r, new int[]{10, 0, 20, 10}));
        assertTrue(MathUtil.encloses(r, new int[]{0, 0, 10, 10}));
        assertFalse(MathUtil.encloses(r, new int[]{-1, 0, 5, 5}));
        // With true, the array itself is grown and returned.
        assertSame(r, MathUtil.inflate(r, 2, true));
        assertArrayEquals(new int[]{-2, -2, 12, 12}, r);
        assertArrayEquals(new int[]{-2, -2, 12, 12}, MathUtil.inflate(new int[]{-1, -1, 11, 11}, 1, false));
    }

    @Test
    public void wrapAndRangeCoverBothEnds() {
        // wrap maps -1 into 0..2 as 2, and 3 as 0.
        assertEquals(2, MathUtil.wrap(-1, 3));
        assertEquals(0, MathUtil.wrap(3, 3));
        boolean lo = false, hi = false;
        // Both ends of the range are inclusive. In 200 draws each end is missed with a chance of
        // (2/3)^200, so both should appear.
        for (int i = 0; i < 200; i++) {
            int v = MathUtil.randomRange(4, 6);
            assertTrue(v >= 4 && v <= 6);
            lo |= v == 4;
            hi |= v == 6;
        }
        assertTrue(lo && hi);
        assertEquals(5, MathUtil.randomRange(5, 5));
    }

    @Test
    public void anglesAndProjectionsHeadTowardTheTarget() {
        assertEquals(0, MathUtil.angle(10, 0, true));
        assertEquals(90, MathUtil.angle(0, 10, true));
        assertEquals(225, MathUtil.angle(-10, -10, true));
        int a = MathUtil.angle(30, -40, true);
        assertEquals(305, a);
        // This is a 3-4-5 triangle with distance 50. Projecting 256 along it gives about 256*30/50
        // = 153 and 256*(-40)/50 = -204, each checked within 8.
        assertEquals(-40 * 256 / 50, MathUtil.projectY(256, a), 8);
        assertEquals(30 * 256 / 50, MathUtil.projectX(256, a), 8);
        assertEquals(50, MathUtil.distance(30, -40));
        byte[] b = new byte[6];
        // Four bytes from offset 1 fit in six, and a negative value comes back unchanged.
        MathUtil.putInt(b, 1, -123456);
        assertEquals(-123456, MathUtil.getInt(b, 1));
    }
}
