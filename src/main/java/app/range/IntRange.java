/*
 * Models an inclusive integer range with step 1, where first greater than last means empty. equals
 * and hashCode treat all empty ranges as one value: IntRange(1, 0) equals IntRange(5, 2), and both
 * hash to -1. Non-empty ranges compare by both ends.
 */
package app.range;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IntRange extends RangeBase {
    public static final Companion Companion = new Companion(null);
    /**
     * Here first exceeds last, so this range is empty and contains no value.
     */
    private static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int first, int last) {
        super(first, last, 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntRange)) {
            return false;
        }
        return (isEmpty() && ((IntRange) obj).isEmpty()) || (getFirst() == ((IntRange) obj).getFirst() && getLast() == ((IntRange) obj).getLast());
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // For 2..5 the hash is 2*31+5 = 67.
        return (getFirst() * 31) + getLast();
    }

    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    public boolean contains(int value) {
        // For an empty range no value can satisfy both bounds, so this returns false.
        return getFirst() <= value && value <= getLast();
    }

    @Override
    public String toString() {
        // Empty ranges are not marked here, so EMPTY prints as 1..0.
        return getFirst() + ".." + getLast();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
