/*
 * Extends the shared base transition setup by loading a start and an end distance for the view
 * from dimension resources, which getDimension returns already in pixels.
 */
package app.animation;

import android.content.res.Resources;
import android.view.View;

public class CompactViewTransition extends ViewTransitionBase {

    private final float startDistance;
    @SuppressWarnings("FieldCanBeLocal")
    private final float endDistance;

    public CompactViewTransition(View view) {
        super(view);

        final Resources resources = view.getResources();
        startDistance = resources.getDimension(material.Dimens.compactStartDistance);
        endDistance = resources.getDimension(material.Dimens.compactEndDistance);
    }
}
