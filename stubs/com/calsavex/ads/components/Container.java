// Stand-in for the Display.io SDK's Container: holds an ad's view and tells its open listener
// once the view is on screen.
package com.calsavex.ads.components;

import android.view.View;

public class Container {

    /** Told when the contained view has been opened (attached to a window). */
    public abstract static class OnOpenListener {
        public abstract void onOpen();
    }

    private View containedView;
    private OnOpenListener onOpenListener;

    public View getContainedView() {
        return containedView;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    /** Holds the view; the open listener is told when it is attached. */
    public void setContainedView(View view) {
        containedView = view;
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                if (onOpenListener != null) {
                    onOpenListener.onOpen();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
