/*
 * Extends the shared base transition setup with three distances (start, middle and end) loaded
 * from the view's dimension resources. getDimension returns each one already scaled to pixels for
 * the current display metrics.
 */
package app.animation;

import android.content.res.Resources;
import android.view.View;

public class ExpandedViewTransition extends ViewTransitionBase {
    private final float startDistance;
    private final float middleDistance;
    @SuppressWarnings("FieldCanBeLocal")
    private final float endDistance;

    public ExpandedViewTransition(View view) {
        super(view);

        final Resources resources = view.getResources();
        startDistance = resources.getDimension(material.Dimens.expandedStartDistance);
        middleDistance = resources.getDimension(material.Dimens.expandedMiddleDistance);
        endDistance = resources.getDimension(material.Dimens.expandedEndDistance);
    }
}
