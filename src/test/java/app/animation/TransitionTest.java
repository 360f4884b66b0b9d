/*
 * Builds both view transitions on a plain view at xhdpi and checks their distances in pixels and
 * their fallback durations; the distances are private, so the test reads them by reflection.
 */
package app.animation;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class TransitionTest {
    /**
     * getDeclaredField sees only the fields declared on the object's own class, so the named field
     * must be declared there, and getFloat needs it to be a float.
     */
    private static float distance(Object transition, String name) throws Exception {
        Field f = transition.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(transition);
    }

    @Test
    public void distancesInPixelsAndFallbackMotion() throws Exception {
        // The app's theme sets no motion attributes, so the fallbacks apply.
        View view = new View(RuntimeEnvironment.getApplication());
        CompactViewTransition compact = new CompactViewTransition(view);
        // The expected pixel values hold only at the xhdpi density that the Config annotation
        // sets.
        assertEquals(32f, distance(compact, "startDistance"), 0f);
        assertEquals(16f, distance(compact, "endDistance"), 0f);
        ExpandedViewTransition expanded = new ExpandedViewTransition(view);
        assertEquals(64f, distance(expanded, "startDistance"), 0f);
        assertEquals(32f, distance(expanded, "middleDistance"), 0f);
        assertEquals(16f, distance(expanded, "endDistance"), 0f);
        assertEquals(300, expanded.mediumDuration);
        assertEquals(150, expanded.shortDuration);
        assertEquals(100, compact.fastDuration);
    }
}
