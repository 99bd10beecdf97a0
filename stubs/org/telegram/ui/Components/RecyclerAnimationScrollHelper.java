// Stand-in for the messenger core's RecyclerAnimationScrollHelper: scrolls a list to a position and reports when the scroll ends (see README).
package org.telegram.ui.Components;

import androidx.recyclerview.widget.LinearLayoutManager;

public class RecyclerAnimationScrollHelper {

    public static final int SCROLL_DIRECTION_DOWN = 0;
    public static final int SCROLL_DIRECTION_UP = 1;

    public static class AnimationCallback {
        public void onStartAnimation() {
        }

        public void onEndAnimation() {
        }
    }

    private final RecyclerListView recyclerView;
    private final LinearLayoutManager layoutManager;
    private AnimationCallback animationCallback;
    private int scrollDirection;

    public RecyclerAnimationScrollHelper(RecyclerListView recyclerView, LinearLayoutManager layoutManager) {
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
    }

    public void setAnimationCallback(AnimationCallback callback) {
        animationCallback = callback;
    }

    public void setScrollDirection(int direction) {
        scrollDirection = direction;
    }

    public void scrollToPosition(int position, int offset) {
        scrollToPosition(position, offset, layoutManager.getReverseLayout(), true);
    }

    /**
     * The bottom and smooth flags and the stored scroll direction are unused, so the list jumps at
     * once and the end callback is only posted for later, where the real helper animates the rows
     * into place first.
     */
    public void scrollToPosition(int position, int offset, boolean bottom, boolean smooth) {
        if (animationCallback != null) {
            animationCallback.onStartAnimation();
        }
        layoutManager.scrollToPositionWithOffset(position, offset);
        if (animationCallback != null) {
            recyclerView.post(animationCallback::onEndAnimation);
        }
    }
}
