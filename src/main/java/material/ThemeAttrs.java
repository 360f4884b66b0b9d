/*
 * Holds the attribute ids of one motion interpolator and of the medium, short and fast durations,
 * in a class that cannot be instantiated.
 */
package material;

import org.talravo.mat2.R;

/**
 * The theme attributes the view transitions read their motion from.
 */
public final class ThemeAttrs {
    public static final int interpolatorAttr = R.attr.motionInterpolator;
    public static final int mediumDurationAttr = R.attr.motionDurationMedium;
    public static final int shortDurationAttr = R.attr.motionDurationShort;
    public static final int fastDurationAttr = R.attr.motionDurationFast;

    private ThemeAttrs() {
    }
}
