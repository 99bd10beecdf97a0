// Stand-in for the messenger core's BlurredBackgroundDrawableViewFactory: makes glass backgrounds for views over a bitmap source, and redraws them when it changes (see README).
package org.telegram.ui.Components.blur3;

import android.view.View;

import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.ui.Components.blur3.source.BlurredBackgroundSourceBitmap;
import org.telegram.ui.Components.chat.ViewPositionWatcher;

import java.util.ArrayList;

public class BlurredBackgroundDrawableViewFactory {

    private final BlurredBackgroundSourceBitmap source;
    private final ArrayList<View> linkedViews = new ArrayList<>();
    private ViewPositionWatcher watcher;
    private View sourceRootView;

    public BlurredBackgroundDrawableViewFactory(BlurredBackgroundSourceBitmap source) {
        this.source = source;
    }

    /**
     * Only stored here and never read, while the real factory uses them to place each blur over
     * the source.
     */
    public void setSourceRootView(ViewPositionWatcher watcher, View rootView) {
        this.watcher = watcher;
        this.sourceRootView = rootView;
    }

    public BlurredBackgroundDrawable create(View view, BlurredBackgroundColorProvider colorProvider) {
        linkedViews.add(view);
        return new BlurredBackgroundDrawable(colorProvider);
    }

    public void invalidateAllLinkedViews() {
        for (View view : linkedViews) {
            view.invalidate();
        }
    }
}
