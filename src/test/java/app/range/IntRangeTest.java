/*
 * Checks IntRange's equality and hashing, its inclusive bounds, its emptiness and its text: every
 * empty range equals every other and hashes alike, while toString keeps the bounds it was given.
 */
package app.range;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntRangeTest {
    @Test
    public void equalityEmptinessContainsAndText() {
        assertEquals(new IntRange(1, 3), new IntRange(1, 3));
        assertEquals(new IntRange(1, 3).hashCode(), new IntRange(1, 3).hashCode());
        assertNotEquals(new IntRange(1, 3), new IntRange(1, 4));
        assertEquals(new IntRange(5, 2), new IntRange(1, 0));
        assertEquals(new IntRange(5, 2).hashCode(), new IntRange(1, 0).hashCode());

        IntRange r = new IntRange(-2, 4);
        // A range whose bounds are equal holds one value and is not empty.
        assertFalse(new IntRange(3, 3).isEmpty());
        assertTrue(r.contains(-2) && r.contains(4));
        assertFalse(r.contains(-3) || r.contains(5));
        assertTrue(new IntRange(5, 2).isEmpty());
        assertFalse(new IntRange(5, 2).contains(3));
        assertEquals("-2..4", r.toString());
        assertEquals("5..2", new IntRange(5, 2).toString());
    }
}
