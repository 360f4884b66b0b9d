/*
 * Holds the immutable first value, last value and step of an int progression; whether the range is
 * empty depends on the direction the step gives.
 */
package app.range;

/**
 * The bounds and step of a range of ints; IntRange is the one with step 1.
 */
public class RangeBase {
    private final int first;
    private final int last;
    private final int step;

    public RangeBase(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return last;
    }

    public boolean isEmpty() {
        // With step 1, (5, 2) is empty; a step of zero counts as descending.
        return step > 0 ? first > last : first < last;
    }
}
