// Stand-in for the messenger core's RecyclerListView: a RecyclerView with item click listeners, selectable adapters and section backgrounds (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;

public class RecyclerListView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemClickListenerExtended {
        void onItemClick(View view, int position, float x, float y);
    }

    public interface OnItemLongClickListener {
        boolean onItemClick(View view, int position);
    }

    public interface OnItemLongClickListenerExtended {
        boolean onItemClick(View view, int position, float x, float y);
    }

    /** An adapter that says which rows take clicks. */
    public abstract static class SelectionAdapter extends RecyclerView.Adapter {
        public abstract boolean isEnabled(RecyclerView.ViewHolder holder);

        public int getSelectionBottomPadding(View view) {
            return 0;
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    protected final Theme.ResourcesProvider resourcesProvider;
    /** Clicks report the row's layout position rather than its adapter position. */
    public boolean useLayoutPositionOnClick;
    private OnItemClickListener onItemClickListener;
    private OnItemClickListenerExtended onItemClickListenerExtended;
    private OnItemLongClickListener onItemLongClickListener;
    private OnItemLongClickListenerExtended onItemLongClickListenerExtended;
    private boolean sections;
    private int topGlowOffset;
    private int selectorColor;
    private final Paint sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF sectionRect = new RectF();
    private View emptyView;
    private Utilities.Callback<Canvas> selectorTransformer;
    private final Rect selectorRect = new Rect();
    /** Where the last touch went down, in the list's coordinates (x < 0: no touch, a click without one). */
    private float touchX = -1, touchY;
    public boolean scrollingByUser;

    public RecyclerListView(Context context) {
        this(context, null);
    }

    public RecyclerListView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        selectorColor = Theme.getColor(Theme.key_listSelector, resourcesProvider);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View child) {
                attachClicks(child);
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.dispatchTouchEvent(event);
    }

    /** Rows take clicks through the list's listeners, unless the row handles its own. */
    private void attachClicks(View child) {
        ViewHolder holder = getChildViewHolder(child);
        // Whether a row is enabled is read only when it attaches to the window, whereas the real
        // list asks the adapter on each touch.
        boolean enabled = !(getAdapter() instanceof SelectionAdapter) || ((SelectionAdapter) getAdapter()).isEnabled(holder);
        if (!enabled) {
            return;
        }
        if (!child.hasOnClickListeners() && (onItemClickListener != null || onItemClickListenerExtended != null)) {
            child.setOnClickListener(v -> {
                // A tap reports where in the row it landed; a click without a touch, the row's middle.
                float x = touchX >= 0 ? touchX - v.getLeft() : v.getWidth() / 2f;
                float y = touchX >= 0 ? touchY - v.getTop() : v.getHeight() / 2f;
                touchX = -1;
                performItemClick(v, useLayoutPositionOnClick ? getChildLayoutPosition(v) : getChildAdapterPosition(v), x, y);
            });
            Integer color = getSelectorColor(holder.getAdapterPosition());
            if (child.getBackground() == null && (color == null || color != 0)) {
                child.setForeground(Theme.getSelectorDrawable(color != null ? color : selectorColor, false));
            }
        }
        if (onItemLongClickListener != null || onItemLongClickListenerExtended != null) {
            child.setOnLongClickListener(v -> {
                int position = getChildAdapterPosition(v);
                if (position == NO_POSITION) {
                    return false;
                }
                if (onItemLongClickListener != null) {
                    return onItemLongClickListener.onItemClick(v, position);
                }
                // The row's middle is passed in place of the touch point that the real list hands
                // to the extended long-click listener.
                return onItemLongClickListenerExtended.onItemClick(v, position, v.getWidth() / 2f, v.getHeight() / 2f);
            });
        }
    }

    private void performItemClick(View view, int position, float x, float y) {
        if (position == NO_POSITION) {
            return;
        }
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(view, position);
        } else if (onItemClickListenerExtended != null) {
            onItemClickListenerExtended.onItemClick(view, position, x, y);
        }
    }

    /** Clicks the row at a position, as a tap on it would. */
    public void clickItem(View view, int position) {
        performItemClick(view, position, 0, 0);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListenerExtended listener) {
        onItemClickListenerExtended = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListenerExtended listener) {
        onItemLongClickListenerExtended = listener;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    /** A row's press colour; null for the list's own. */
    protected Integer getSelectorColor(int position) {
        return null;
    }

    public void setSelectorDrawableColor(int color) {
        selectorColor = color;
    }

    /**
     * Type and radius are ignored along with hideSelector below, because press feedback here is
     * only the foreground set in attachClicks, whereas the real list draws its own selector in the
     * shape these set.
     */
    public void setSelectorType(int type) {
    }

    public void setSelectorRadius(int radius) {
    }

    public void setSelectorTransformer(Utilities.Callback<Canvas> transformer) {
        selectorTransformer = transformer;
    }

    public View getPressedChildView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).isPressed()) {
                return getChildAt(i);
            }
        }
        return null;
    }

    public Rect getSelectorRect() {
        View pressed = getPressedChildView();
        if (pressed == null) {
            selectorRect.setEmpty();
        } else {
            selectorRect.set(pressed.getLeft(), pressed.getTop(), pressed.getRight(), pressed.getBottom());
        }
        return selectorRect;
    }

    // RecyclerView keeps its hidden, cached and scrap children to itself: this stand-in holds none.
    public int getHiddenChildCount() {
        return 0;
    }

    public View getHiddenChildAt(int index) {
        return null;
    }

    public int getCachedChildCount() {
        return 0;
    }

    public View getCachedChildAt(int index) {
        return null;
    }

    public int getAttachedScrapChildCount() {
        return 0;
    }

    public View getAttachedScrapChildAt(int index) {
        return null;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) {
            scrollingByUser = true;
        } else if (state == SCROLL_STATE_IDLE) {
            scrollingByUser = false;
        }
    }

    public void hideSelector(boolean animated) {
    }

    /**
     * The offset is stored but never read, and setGlowColor below does nothing, while the real
     * list uses both for its overscroll glow.
     */
    public void setTopGlowOffset(int offset) {
        topGlowOffset = offset;
    }

    public void setGlowColor(int color) {
    }

    /**
     * The view is only stored and is never shown or hidden as the adapter fills or empties, as the
     * real list does, and setHideIfEmpty below has no effect.
     */
    public void setEmptyView(View view) {
        emptyView = view;
    }

    public void setHideIfEmpty(boolean value) {
    }

    public View getEmptyView() {
        return emptyView;
    }

    public void setVerticalScrollbarEnabled(boolean value) {
        setVerticalScrollBarEnabled(value);
    }

    /**
     * Like setDisableHighlightState below, this is an empty body in this stub, so click timing and
     * row highlighting stay as the platform gives them.
     */
    public void setInstantClick(boolean value) {
    }

    public void setDisableHighlightState(boolean value) {
    }

    /** Rebinds every row in place. */
    public void invalidateViews() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /** Rows of one section (between two non-selectable rows) get one white rounded background. */
    public void setSections() {
        sections = true;
        setItemAnimator(getItemAnimator());
        setClipToPadding(false);
        setWillNotDraw(false);
    }

    /** Whether the list can still scroll towards its start (left). */
    public boolean canScrollToLeft() {
        return canScrollHorizontally(-1);
    }

    public boolean hasSections() {
        return sections;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (sections && getAdapter() instanceof SelectionAdapter) {
            int from = -1;
            int last = -1;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int position = getChildAdapterPosition(child);
                boolean enabled = ((SelectionAdapter) getAdapter()).isEnabled(getChildViewHolder(child));
                if (enabled && from < 0) {
                    from = position - 1;
                }
                if (!enabled && from >= 0) {
                    drawSectionBackground(canvas, from, last, Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
                    from = -1;
                }
                last = position;
            }
            if (from >= 0) {
                drawSectionBackground(canvas, from, last, Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
            }
        }
        super.dispatchDraw(canvas);
    }

    /** Draws a rounded background behind the rows after position `from` up to `to`. */
    public void drawSectionBackground(Canvas canvas, int from, int to, int color) {
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getChildAdapterPosition(child);
            if (position > from && position <= to) {
                top = Math.min(top, child.getTop());
                bottom = Math.max(bottom, child.getBottom());
            }
        }
        if (top >= bottom) {
            return;
        }
        float radius = 12 * getResources().getDisplayMetrics().density;
        float margin = 12 * getResources().getDisplayMetrics().density;
        sectionPaint.setColor(color);
        sectionRect.set(margin, top, getWidth() - margin, bottom);
        canvas.drawRoundRect(sectionRect, radius, radius, sectionPaint);
    }
}
