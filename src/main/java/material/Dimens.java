/*
 * Holds the dimension resource ids of the transition distances as constants in a class that cannot
 * be instantiated; each id must still be resolved against the resources to give pixels.
 */
package material;

import org.talravo.mat2.R;

/**
 * The distances the view transitions move by, as dimension resources.
 */
public final class Dimens {
    public static final int compactStartDistance = R.dimen.compact_start_distance;
    public static final int compactEndDistance = R.dimen.compact_end_distance;
    public static final int expandedStartDistance = R.dimen.expanded_start_distance;
    public static final int expandedMiddleDistance = R.dimen.expanded_middle_distance;
    public static final int expandedEndDistance = R.dimen.expanded_end_distance;

    private Dimens() {
    }
}
