/*
 * Gives every transition subclass its target view, plus an interpolator and three durations read
 * through ThemeMotion from the view's theme. Each lookup also passes a value of its own. For the
 * interpolator that is a cubic Bezier path interpolator with control points (0,0) and (0,1). For
 * the medium, short and fast durations it is 300, 150 and 100.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

public abstract class ViewTransitionBase {
    protected final View view;
    protected final int fastDuration;
    protected final int mediumDuration;
    protected final int shortDuration;
    private final TimeInterpolator interpolator;

    public ViewTransitionBase(View view) {
        this.view = view;

        final Context context = view.getContext();
        interpolator =
                ThemeMotion.resolveInterpolator(context, material.ThemeAttrs.interpolatorAttr,
                        androidx.core.view.animation.PathInterpolatorCompat.create(0f, 0f, 0f, 1f));
        mediumDuration = ThemeMotion.resolveDuration(context, material.ThemeAttrs.mediumDurationAttr, 300);
        shortDuration = ThemeMotion.resolveDuration(context, material.ThemeAttrs.shortDurationAttr, 150);
        fastDuration = ThemeMotion.resolveDuration(context, material.ThemeAttrs.fastDurationAttr, 100);
    }
}
