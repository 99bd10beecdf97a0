// Stand-in for the messenger core's SizeNotifierFrameLayout: a FrameLayout that reports the keyboard height to a delegate when its size changes (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

public class SizeNotifierFrameLayout extends FrameLayout {

    public interface SizeNotifierFrameLayoutDelegate {
        void onSizeChanged(int keyboardHeight, boolean isWidthGreater);
    }

    private SizeNotifierFrameLayoutDelegate delegate;
    protected int keyboardHeight;
    private final Rect rect = new Rect();

    public SizeNotifierFrameLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setDelegate(SizeNotifierFrameLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    /** The height of what covers the bottom of the window (the keyboard). */
    public int measureKeyboardHeight() {
        getWindowVisibleDisplayFrame(rect);
        if (rect.bottom == 0 && rect.top == 0) {
            return keyboardHeight = 0;
        }
        int usable = getRootView().getHeight() - rect.top;
        keyboardHeight = Math.max(0, usable - (rect.bottom - rect.top));
        return keyboardHeight;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public void notifyHeightChanged() {
        if (delegate != null) {
            keyboardHeight = measureKeyboardHeight();
            delegate.onSizeChanged(keyboardHeight, getWidth() > getHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        notifyHeightChanged();
    }
}
