/*
 * Resolves a theme attribute to an interpolator or to a duration; each method fills a fresh
 * TypedValue from the context's theme and returns the caller's fallback when the theme does not
 * define the attribute.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

/**
 * Reads motion values from the context's theme, giving the fallback where the theme sets none.
 */
public abstract class ThemeMotion {
    // The attribute refers to an interpolator resource.
    public static TimeInterpolator resolveInterpolator(Context context, int attr, TimeInterpolator fallback) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId names the final interpolator resource
        // rather than an intermediate attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        return AnimationUtils.loadInterpolator(context, value.resourceId);
    }

    // The attribute holds a duration in milliseconds as an integer.
    public static int resolveDuration(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        return value.data;
    }
}
