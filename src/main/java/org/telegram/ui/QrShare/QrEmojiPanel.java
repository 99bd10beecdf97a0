/*
 * Builds a scrollable emoji picker from a grid and a tab strip. reload() rebuilds an ordered list
 * of Section objects: preset emoji, then recently applied or used emoji, then each installed emoji
 * pack's animated documents. It gives each section a contiguous flat start position, and the
 * Adapter maps grid positions back to sections through sectionAt. Tabs holds one Tab per section:
 * tapping a tab scrolls the grid to that section's start, and scrolling the grid selects the tab
 * of the top-most item, with smoothScrolling muting that feedback during programmatic scrolls.
 * Preset documents resolve asynchronously from a named sticker set and a document fetcher, and
 * each completion calls reload again; applied ids persist as a comma-separated settings string.
 */
package org.telegram.ui.QrShare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerAnimationScrollHelper;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Standalone emoji keyboard for a QR share card: a grid of animated emoji
 * grouped into presets, recently used and installed emoji sets, with tabs.
 */
public abstract class QrEmojiPanel extends FrameLayout implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Callbacks to the host; onEmojiPicked only receives documents with a non-zero id, so
     * placeholder cells never reach it.
     */
    public interface Delegate {
        /**
         * Called when an emoji cell is tapped.
         */
        void onEmojiPicked(long documentId, TLRPC.Document document);
        /**
         * Fired by the Unlock button, which appears only on installed-set headers when the account
         * is not premium.
         */
        void onUnlock();
    }

    /** Draws inside the given bounds; used by Tabs below and above its own content. */
    public interface BoundsDraw {
        /**
         * Tabs passes bounds in its scrolled coordinates, from scrollX to scrollX plus width, so a
         * drawing stays over the visible strip however far the tabs are scrolled.
         */
        void draw(Canvas canvas, float left, float top, float right, float bottom);
    }

    /**
     * Selects which NotificationCenter, MediaDataController, UserConfig and main-settings instance
     * every lookup and save in this panel uses.
     */
    private final int account;
    private final Delegate delegate;
    /**
     * Section objects in display order, cleared and refilled by each reload; their start values
     * run contiguously from 0 up to itemCount.
     */
    private final ArrayList sections;
    private final Tabs tabs;

    /**
     * Grid column count, recomputed from the width in onSizeChanged; it also caps the recent
     * section at three rows.
     */
    private int spanCount;
    /**
     * Total adapter rows: one per titled section header plus one per document, summed in reload.
     */
    private int itemCount;
    /**
     * Read once at construction, so a change in premium status shows only in a newly created
     * panel.
     */
    private boolean premium;
    /**
     * True from a tab tap until the resulting scroll ends; while set, onScrolled leaves the tab
     * selection alone.
     */
    private boolean smoothScrolling;

    public QrEmojiPanel(Context context, int account, Delegate delegate) {
        super(context);
        // Must be set before the GridLayoutManager below is created, since that manager takes it
        // as its initial span count.
        spanCount = 7;
        sections = new ArrayList();
        this.account = account;
        this.delegate = delegate;
        premium = UserConfig.getInstance(account).isPremium();
        grid = new Grid(context);
        layoutManager = new GridLayoutManager(context, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows (view type 0) take the full row and emoji cells take one column;
                // spanCount is read at call time, so a width change applies without a new lookup.
                return adapter.getItemViewType(position) == 0 ? spanCount : 1;
            }
        });
        grid.setLayoutManager(layoutManager);
        scrollHelper = new RecyclerAnimationScrollHelper(grid, layoutManager);
        // While the scrollHelper runs its long distance scroll the grid must
        // not re-derive the active tab from intermediate positions.
        scrollHelper.setAnimationCallback(new RecyclerAnimationScrollHelper.AnimationCallback() {
            @Override
            public void onEndAnimation() {
                // Ends the flag for the long-distance jump path in scrollToSection, which may not
                // pass through the grid's own idle-state callback.
                smoothScrolling = false;
            }
        });
        grid.setAdapter(adapter);
        grid.setSelectorDrawableColor(0);
        grid.setOnItemClickListener((view, position) -> {
            if (!(view instanceof Cell)) return;
            Cell cell = (Cell) view;
            // Preset placeholders are TL_documentEmpty with id 0, so taps on them are ignored
            // until real documents arrive.
            if (cell.document == null || cell.document.id == 0) return;
            delegate.onEmojiPicked(cell.document.id, cell.document);
        });
        // No item animator, so the full notifyDataSetChanged in reload rebinds rows without change
        // animations.
        grid.setItemAnimator(null);
        grid.setOverScrollMode(OVER_SCROLL_NEVER);
        grid.setVerticalScrollBarEnabled(false);
        // Lets rows draw inside the grid's padding, so a top padding can leave content visible
        // under the overlaid tabs.
        grid.setClipToPadding(false);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // A smooth scroll drives the same callback every frame — skip
                // the per-pixel lookup and just keep the tab that was chosen.
                if (smoothScrolling) return;
                // The tab follows whichever section owns the top-most row whose top edge is still
                // inside the viewport.
                tabs.select(sectionAt(firstShownPosition()), true);
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // An idle state ends every scroll, whether a drag, a fling or a smooth scroll, so
                // it clears the flag.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) smoothScrolling = false;
            }
        });
        addView(grid, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        tabs = new Tabs(context);
        // Added after the grid, so the 36dp tab strip is drawn over the grid's top edge.
        addView(tabs, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 36, Gravity.TOP));

        reload();
    }

    public Grid getGrid() {
        return grid;
    }

    public Tabs getTabs() {
        return tabs;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Observers exist only while attached; the reload below picks up any set changes that
        // happened while the panel was detached.
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.stickersDidLoad);
        NotificationCenter.getInstance(account).addObserver(this, NotificationCenter.groupStickersDidLoad);
        reload();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.stickersDidLoad);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.groupStickersDidLoad);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // A stickersDidLoad carrying an integer type other than emoji packs is ignored; every
        // other notification, including groupStickersDidLoad, triggers a full reload.
        if (id == NotificationCenter.stickersDidLoad && args.length > 0 && args[0] instanceof Integer && (Integer) args[0] != MediaDataController.TYPE_EMOJIPACKS) {
            return;
        }
        reload();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Columns are at least 46dp wide, with a floor of 5. For example, 322dp of usable width
        // gives 7 columns, while 200dp gives 4, which is raised to 5.
        int available = w - grid.getPaddingLeft() - grid.getPaddingRight();
        int columns = Math.max(5, available / AndroidUtilities.dp(46));
        if (columns != spanCount) {
            spanCount = columns;
            layoutManager.setSpanCount(spanCount);
            // Posted rather than called, because the row layout and recent-row cap change with
            // spanCount and should not be rebuilt in the middle of a layout pass.
            post(this::reload);
        }
    }

    // ---------------------------------------------------------------- model

    private static final class Section {
        /**
         * kind also chooses the tab icon (0 for presets, 1 for recent) and whether a header may
         * show Unlock (2).
         */
        final int kind; // 0 = presets, 1 = recently used, 2 = installed emoji set
        /**
         * A null title means the section gets no header row; start then points directly at its
         * first document.
         */
        final String title;
        final long setId;
        final ArrayList documents;
        /**
         * Flat adapter position of the section's first row, set in reload after all sections are
         * added.
         */
        int start;

        Section(int kind, String title, long setId, ArrayList documents) {
            this.kind = kind;
            this.title = title;
            this.setId = setId;
            this.documents = documents;
        }
    }

    private final class Adapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            Section section = (Section) sections.get(sectionAt(position));
            // A section's header is only ever at its start position; every other position in the
            // section is an emoji cell.
            if (section.title != null && position == section.start) {
                return 0;
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                Header header = new Header(parent.getContext());
                // Headers use a fixed 44dp height, while cells take their height from
                // Cell.onMeasure, which makes them square at the column width.
                header.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, AndroidUtilities.dp(44)));
                view = header;
            } else {
                Cell cell = new Cell(parent.getContext(), account);
                view = cell;
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT);
                view.setLayoutParams(lp);
            }
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind(holder, position);
        }

        private void bind(RecyclerView.ViewHolder holder, int position) {
            Section section = (Section) sections.get(sectionAt(position));
            if (holder.getItemViewType() == 0) {
                Header h = (Header) holder.itemView;
                // The Unlock button is requested only for installed sets (kind 2) and only when
                // the account is not premium.
                h.set(section.title, !premium && section.kind == 2);
                return;
            }
            // The document index skips the header row. For example, with start 10 and a title,
            // position 13 maps to documents index 2.
            int index = position - section.start - (section.title != null ? 1 : 0);
            Cell c = (Cell) holder.itemView;
            c.set((TLRPC.Document) section.documents.get(index));
        }
    }

    /**
     * Rebuilds every section from current data, recomputes positions, rebinds the whole grid and
     * rebuilds the tabs; it is called on attach, sticker notifications, width changes, preset
     * arrivals and refreshRecent.
     */
    private void reload() {
        MediaDataController stickers = MediaDataController.getInstance(account);
        sections.clear();
        // installed emoji sets, animated documents only
        ArrayList all = new ArrayList();
        for (TLRPC.TL_messages_stickerSet pack : stickers.getStickerSets(MediaDataController.TYPE_EMOJIPACKS)) {
            if (pack == null || pack.set == null || pack.documents == null) {
                continue;
            }
            ArrayList list = new ArrayList();
            for (TLRPC.Document doc : pack.documents) {
                // Only documents with the animated sticker mime type are kept; a pack left with
                // none gets no section or tab.
                if (isLottie(doc)) {
                    list.add(doc);
                }
            }
            if (!list.isEmpty()) all.add(new Section(2, pack.set.title, pack.set.id, list));
        }
        // May start the preset set request; before it resolves, this returns placeholder
        // documents.
        ArrayList presetList = presets();
        if (!presetList.isEmpty()) {
            sections.add(new Section(0, LocaleController.getString(R.string.QrEmojiPresets), 0, presetList));
        }
        ArrayList recent = new ArrayList();
        HashSet usedIds = new HashSet();
        // The recent list stops at three full rows, which is 21 items with 7 columns.
        int max = spanCount * 3;
        ArrayList applied = applied();
        // Emoji applied through addRecent come first, looked up in the preset list before the
        // shared animated-emoji cache.
        for (int i = 0; i < applied.size() && recent.size() < max; i++) {
            long id = (long) applied.get(i);
            TLRPC.Document doc = null;
            for (Object a : presetList) {
                if (((TLRPC.Document) a).id == id) {
                    doc = (TLRPC.Document) a;
                    break;
                }
            }
            if (doc == null) doc = AnimatedEmojiDrawable.findDocument(account, id);
            // usedIds keeps a document out of the recent list twice; isLottie runs first, so doc
            // is non-null when its id is read.
            if (isLottie(doc) && usedIds.add(doc.id)) recent.add(doc);
        }
        // Next come the global recent emoji, but only keys with the animated_ prefix; the rest
        // after the 9-character prefix is parsed as a document id, and unparseable entries are
        // skipped.
        for (int i = 0; i < Emoji.recentEmoji.size() && recent.size() < max; i++) {
            String e = Emoji.recentEmoji.get(i);
            if (e == null || !e.startsWith("animated_")) continue;
            try {
                TLRPC.Document doc = AnimatedEmojiDrawable.findDocument(account, Long.parseLong(e.substring(9)));
                if (isLottie(doc) && usedIds.add(doc.id)) recent.add(doc);
            } catch (NumberFormatException ignore) {
            }
        }
        if (!recent.isEmpty()) {
            sections.add(new Section(1, LocaleController.getString(R.string.RecentlyUsed), 0, recent));
        }
        sections.addAll(all);

        // Assigns contiguous positions. For example, 21 titled presets start at 0 and take 22
        // rows, so a following recent section starts at 22.
        int pos = 0;
        for (Object a : sections) {
            Section section = (Section) a;
            section.start = pos;
            pos += (section.title != null ? 1 : 0) + section.documents.size();
        }
        itemCount = pos;
        adapter.notifyDataSetChanged();

        // setSections resets the selection to -1, so the select call that follows always takes
        // effect and places the circle without animation.
        tabs.setSections(sections);
        tabs.select(sectionAt(firstShownPosition()), false);
    }

    /**
     * Scans from the last section backwards and returns the last one whose start is at or before
     * the position. With starts 0, 22 and 30, position 25 gives 1; an empty list gives 0.
     */
    private int sectionAt(int position) {
        for (int s = sections.size() - 1; s >= 0; s--) {
            if (((Section) sections.get(s)).start <= position) {
                return s;
            }
        }
        return 0;
    }

    private static boolean isLottie(TLRPC.Document doc) {
        // Matches only the animated sticker mime type; null documents return false.
        return doc != null && "application/x-tgsticker".equals(doc.mime_type);
    }

    /**
     * Default title color for headers: white with partial alpha.
     */
    private int headerColor = 0x99FFFFFF;

    /**
     * Sets the header title color and re-tints the headers already on screen.
     */
    public void setHeaderColor(int color) {
        if (headerColor == color) return;
        headerColor = color;
        // Only headers currently attached are re-tinted here; recycled or newly created headers
        // pick up headerColor when Header.set runs.
        int count = grid.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = grid.getChildAt(i);
            if (view instanceof Header) ((Header) view).title.setTextColor(color);
        }
    }

    private final class Header extends FrameLayout {

        final TextView title;
        final TextView unlock;

        Header(Context context) {
            super(context);
            title = new TextView(context);
            title.setTextColor(headerColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            title.setTypeface(AndroidUtilities.bold());
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER_VERTICAL);
            // The 15dp right margin here is replaced in set() whenever the Unlock button is shown.
            addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 15, 8, 15, 0));

            unlock = new TextView(context);
            unlock.setTextColor(0xffffffff);
            unlock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            unlock.setTypeface(AndroidUtilities.bold());
            unlock.setGravity(Gravity.CENTER);
            unlock.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
            unlock.setText(LocaleController.getString(R.string.Unlock));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x24FFFFFF);
            bg.setCornerRadius(AndroidUtilities.dp(13));
            unlock.setBackground(bg);
            // Forwards taps to the host; the panel itself doesn't change premium or reload here.
            unlock.setOnClickListener(v -> delegate.onUnlock());
            addView(unlock, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 26, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 4, 12, 0));
        }

        void set(String text, boolean withUnlock) {
            // Newlines become spaces so multi-line set titles stay on the single ellipsized line.
            title.setText(text != null ? text.replace('\n', ' ') : null);
            title.setTextColor(headerColor);
            unlock.setVisibility(withUnlock ? VISIBLE : GONE);
            // Keep the title clear of the unlock button.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            // The right margin reserves 15dp, plus the button's 12dp margin, its measured text
            // width, its 20dp of horizontal padding and a 6dp gap. For example, text 50px wide at
            // density 1 gives 15+12+50+20+6 = 103px.
            int end = AndroidUtilities.dp(15) + (withUnlock ? AndroidUtilities.dp(12) + (int) Math.ceil(unlock.getPaint().measureText(unlock.getText().toString())) + AndroidUtilities.dp(20) + AndroidUtilities.dp(6) : 0);
            // The layout params are reassigned only when the margin changes, so rebinding the same
            // header doesn't request a relayout.
            if (lp.rightMargin != end) {
                lp.rightMargin = end;
                title.setLayoutParams(lp);
            }
        }
    }

    // ---------------------------------------------------------------- cell

    public static class Cell extends View {
        /**
         * Passed to AnimatedEmojiDrawable.make so the drawable loads through the panel's account.
         */
        private final int account;

        /**
         * Stays 0 for placeholder documents, which makes the next real document always rebuild the
         * drawable.
         */
        private long documentId;
        private TLRPC.Document document;
        private AnimatedEmojiDrawable drawable;
        private final Paint placeholder = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String key;
        /**
         * Public scale factors multiplied into the drawn size in onDraw; at 1 they leave the emoji
         * at full size.
         */
        public float selectScale = 1f;
        public float cascadeScale = 1f;
        /**
         * Press animation progress from 0 to 1, advanced on each onDraw toward the pressed state.
         */
        private float pressK;

        Cell(Context context, int account) {
            super(context);
            this.account = account;
            placeholder.setColor(0x2BFFFFFF);
        }

        @Nullable
        public String getKey() {
            return key;
        }

        void set(TLRPC.Document doc) {
            // Placeholder path: drops any drawable so only the placeholder circle is drawn.
            if (doc.id == 0) {
                if (drawable != null && isAttachedToWindow()) drawable.removeView(this);
                drawable = null;
                documentId = 0;
                document = doc;
                key = null;
                invalidate();
                return;
            }
            // Rebinding the same document keeps the existing drawable, so scrolling doesn't
            // restart its animation.
            if (doc.id == documentId && drawable != null) {
                return;
            }
            // Detaches from the old drawable before replacing it, so the old one stops
            // invalidating this view.
            if (drawable != null && isAttachedToWindow()) drawable.removeView(this);
            documentId = doc.id;
            document = doc;
            key = "c:" + doc.id;
            drawable = AnimatedEmojiDrawable.make(account, 2, doc);
            // When not attached, onAttachedToWindow performs this registration later.
            if (isAttachedToWindow()) drawable.addView(this);
            setContentDescription("" + doc.id);
            invalidate();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (drawable != null) drawable.addView(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (drawable != null) drawable.removeView(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height equals the width given by the grid column, so cells are square.
            int size = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(size, size);
        }

        @Override
        public void setPressed(boolean value) {
            // Invalidates only on a real change, which starts the onDraw press animation.
            if (value != isPressed()) {
                super.setPressed(value);
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Each frame moves pressK 35% of the way to its target and snaps once within 0.02;
            // from 0 it goes 0.35, then about 0.58, and so on.
            float target = isPressed() ? 1f : 0f;
            if (pressK != target) {
                pressK = Math.abs(pressK - target) < 0.02f ? target : pressK + (target - pressK) * 0.35f;
                invalidate();
            }
            // A full press shrinks the emoji to 0.8 of its size, on top of the two external
            // scales.
            float s = (1f - pressK * 0.2f) * selectScale * cascadeScale;
            // Skips drawing entirely when the scales have shrunk the emoji to nothing.
            if (s <= 0.01f) {
                return;
            }
            float size = getWidth() * 0.78f * s;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // A translucent circle stands in until the drawable's image receiver has a bitmap; its
            // radius is 0.42 of the emoji size.
            if (drawable == null || drawable.getImageReceiver() == null || !drawable.getImageReceiver().hasBitmapImage()) {
                canvas.drawCircle(cx, cy, size * 0.42f, placeholder);
            }
            if (drawable != null) {
                float half = size / 2f;
                drawable.setBounds((int) (cx - half), (int) (cy - half), (int) (cx + half), (int) (cy + half));
                drawEmoji(canvas, drawable);
            }
        }
    }

    /**
     * Draws the drawable, tinting text-color emoji white.
     */
    static void drawEmoji(Canvas canvas, Drawable drawable) {
        // The filter is removed right after drawing, so it never stays on the drawable for later
        // draws.
        boolean tinted = isTextColor(drawable);
        if (tinted) drawable.setColorFilter(TEXT_COLOR);
        drawable.draw(canvas);
        if (tinted) drawable.setColorFilter(null);
    }

    static boolean isTextColor(Drawable drawable) {
        // True only for animated emoji whose document is a text-color emoji; other drawables are
        // drawn untinted.
        return drawable instanceof AnimatedEmojiDrawable && MessageObject.isTextColorEmoji(((AnimatedEmojiDrawable) drawable).getDocument());
    }

    /**
     * SRC_IN paints white while keeping the drawable's alpha, so the emoji's shape is preserved.
     */
    private static final PorterDuffColorFilter TEXT_COLOR = new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);

    // ---------------------------------------------------------------- tabs

    public class Tabs extends HorizontalScrollView {
        /**
         * Horizontal row of Tab views; its dispatchDraw draws the selection circle before the
         * tabs.
         */
        private final LinearLayout content;
        /**
         * Index of the highlighted tab, or -1 when none is selected; this is reset by setSections.
         */
        private int selected = -1;
        private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * NaN makes the next drawCircle place the circle directly at the target instead of sliding
         * it.
         */
        private float circleX = Float.NaN;
        /**
         * Optional hooks drawn before and after the strip's own content, both in the visible
         * bounds.
         */
        public BoundsDraw underDraw;
        public BoundsDraw overDraw;

        Tabs(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
            setOverScrollMode(OVER_SCROLL_NEVER);
            setFillViewport(true);
            // Needed because a ViewGroup that will not draw can have its draw call skipped, which
            // would skip underDraw and overDraw.
            setWillNotDraw(false);
            content = new LinearLayout(context) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    // Drawn before the children so the circle sits behind the tab icons.
                    drawCircle(canvas);
                    super.dispatchDraw(canvas);
                }
            };
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(AndroidUtilities.dp(3), 0, AndroidUtilities.dp(3), 0);
            addView(content, new FrameLayout.LayoutParams(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
            circle.setColor(0x5CFFFFFF);
        }

        void setSections(ArrayList sections) {
            content.removeAllViews();
            for (int i = 0; i < sections.size(); i++) {
                Section section = (Section) sections.get(i);
                // Installed sets show their first document as the preview; this is safe because
                // reload only keeps sets with at least one document. Preset and recent tabs use
                // icons.
                View view = new Tab(getContext(), section.kind, section.kind == 2 ? (TLRPC.Document) section.documents.get(0) : null);
                int index = i;
                // Captures the section index, so a tap scrolls to the section at that index in the
                // current list.
                view.setOnClickListener(v -> scrollToSection(index));
                view.setContentDescription(section.title);
                content.addView(view, new LinearLayout.LayoutParams(AndroidUtilities.dp(34), AndroidUtilities.dp(30)));
            }
            // After a rebuild nothing is selected, so the next select applies and the circle snaps
            // into place.
            selected = -1;
            circleX = Float.NaN;
        }

        void select(int index, boolean animated) {
            // Repeated or out-of-range selections do nothing, which keeps grid scroll callbacks
            // cheap.
            if (index == selected || index < 0 || index >= content.getChildCount()) {
                return;
            }
            selected = index;
            if (!animated) {
                // A non-animated select clears circleX, so the circle jumps instead of sliding.
                circleX = Float.NaN;
            }
            View view = content.getChildAt(index);
            // Keeps 30dp of space on each side of the tab visible, scrolling only when the tab
            // with that margin falls outside the view. For example, a tab at left 100 with scrollX
            // 120 scrolls to 100 minus 30dp.
            int x = view.getLeft() - AndroidUtilities.dp(30);
            int x2 = view.getRight() + AndroidUtilities.dp(30);
            if (x < getScrollX()) {
                if (animated) {
                    smoothScrollTo(x, 0);
                } else {
                    scrollTo(x, 0);
                }
            } else if (x2 > getScrollX() + getWidth()) {
                if (animated) {
                    smoothScrollTo(x2 - getWidth(), 0);
                } else {
                    scrollTo(x2 - getWidth(), 0);
                }
            }
            // The circle is drawn by content, so content must redraw to move it.
            content.invalidate();
        }

        private void drawCircle(Canvas canvas) {
            if (selected < 0 || selected >= content.getChildCount()) {
                return;
            }
            View view = content.getChildAt(selected);
            float targetX = view.getLeft() + view.getWidth() / 2f;
            // A tab not yet laid out has width 0; the circle is skipped and circleX is left
            // untouched until layout happens.
            if (view.getWidth() == 0) {
                return;
            }
            if (Float.isNaN(circleX)) {
                circleX = targetX;
            } else if (circleX != targetX) {
                float d = targetX - circleX;
                // The circle covers 30% of the remaining distance each frame and snaps once within
                // half a pixel, redrawing until it arrives.
                circleX = Math.abs(d) < 0.5f ? targetX : circleX + d * 0.3f;
                content.invalidate();
            }
            // The radius leaves 3dp above and below, so a 36dp-tall strip gives a 15dp radius.
            float size = (getHeight() - AndroidUtilities.dp(6)) / 2f;
            canvas.drawCircle(circleX, content.getHeight() / 2f, size, circle);
        }

        @Override
        public void draw(Canvas canvas) {
            if (underDraw != null) {
                // Bounds follow scrollX, so the hook covers the visible area rather than the start
                // of the scrolled content.
                underDraw.draw(canvas, getScrollX(), 0, getScrollX() + getWidth(), getHeight());
            }
            super.draw(canvas);
            if (overDraw != null) {
                overDraw.draw(canvas, getScrollX(), 0, getScrollX() + getWidth(), getHeight());
            }
        }
    }

    private final class Tab extends View {
        private final AnimatedEmojiDrawable emoji;
        private final Drawable icon;
        private float pressK;
        private boolean pressed;

        Tab(Context context, int kind, TLRPC.Document preview) {
            super(context);
            if (preview != null) {
                // Installed-set tabs show an animated preview of the set's first document.
                emoji = AnimatedEmojiDrawable.make(account, 5, preview);
                icon = null;
            } else {
                emoji = null;
                // Preset tabs (kind 0) use the faves icon and recent tabs use the recent icon;
                // mutate keeps the color filter off other users of the same resource.
                icon = ContextCompat.getDrawable(context, kind == 0 ? R.drawable.emoji_tabs_faves : R.drawable.msg_emoji_recent).mutate();
                icon.setColorFilter(new PorterDuffColorFilter(0x99FFFFFF, PorterDuff.Mode.SRC_IN));
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (emoji != null) emoji.addView(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (emoji != null) emoji.removeView(this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = true;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    invalidate();
                    break;
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float target = pressed ? 1f : 0f;
            if (pressK != target) {
                pressK = Math.abs(pressK - target) < 0.02f ? target : pressK + (target - pressK) * 0.35f;
                invalidate();
            }
            // A full press shrinks the 26dp icon by 15%, following an ease-out curve of pressK.
            float size = AndroidUtilities.dp(26) * (1f - CubicBezierInterpolator.EASE_OUT.getInterpolation(pressK) * 0.15f);
            int left = (int) (getWidth() / 2f - size / 2f);
            int top = (int) (getHeight() / 2f - size / 2f);
            Drawable d = emoji != null ? emoji : icon;
            if (d != null) {
                d.setBounds(left, top, (int) (left + size), (int) (top + size));
                drawEmoji(canvas, d);
            }
        }
    }

    /**
     * Created in the constructor; the fields below it must be ready before reload first runs
     * there.
     */
    private final Grid grid;
    private final GridLayoutManager layoutManager;
    private final RecyclerAnimationScrollHelper scrollHelper;
    /**
     * Created as a field initializer, so it exists before the constructor sets it on the grid.
     */
    private final Adapter adapter = new Adapter();

    /**
     * RecyclerListView with optional hooks, each given the Canvas, drawn before and after the
     * grid's rows.
     */
    public static class Grid extends RecyclerListView {
        public Consumer beforeChildrenDraw;
        public Consumer afterChildrenDraw;

        Grid(Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // afterChildrenDraw gets its own layer so it can composite over the children.
            int restore = -1;
            if (afterChildrenDraw != null) {
                // When both hooks are set, beforeChildrenDraw also draws inside this layer, and
                // restoreToCount closes the layer only after afterChildrenDraw.
                restore = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            }
            if (beforeChildrenDraw != null) {
                beforeChildrenDraw.accept(canvas);
            }
            super.dispatchDraw(canvas);
            if (afterChildrenDraw != null) {
                afterChildrenDraw.accept(canvas);
                canvas.restoreToCount(restore);
            }
        }
    }

    /**
     * Lazily parses the saved comma-separated ids once, most recent first; empty or unparseable
     * parts, including those from an empty string, are skipped.
     */
    private ArrayList applied() {
        if (applied == null) {
            applied = new ArrayList();
            String raw = MessagesController.getMainSettings(account).getString("qrAppliedEmoji", "");
            for (String part : raw.split(",")) {
                try {
                    if (!part.isEmpty()) applied.add(Long.parseLong(part));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return applied;
    }

    private ArrayList applied;

    public boolean isPreset(long id) {
        return presetIds.contains(id);
    }

    /**
     * Moves the id to the front, drops entries beyond PRESETS.length and saves the list; for
     * example, [a, b, c] with b becomes [b, a, c]. The grid isn't rebuilt until refreshRecent
     * runs.
     */
    public void addRecent(long id) {
        ArrayList list = applied();
        list.remove(Long.valueOf(id));
        list.add(0, id);
        while (list.size() > PRESETS.length) {
            list.remove(list.size() - 1);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        MessagesController.getMainSettings(account).edit().putString("qrAppliedEmoji", sb.toString()).apply();
        recentDirty = true;
    }

    private boolean recentDirty;

    /**
     * Reloads only when addRecent has run since the last refresh, so the host can call this
     * freely.
     */
    public void refreshRecent() {
        if (recentDirty) {
            recentDirty = false;
            reload();
        }
    }

    /** Sticker set the presets are resolved from. */
    private TLRPC.TL_messages_stickerSet presetSet;
    /**
     * Makes sure the preset set is requested at most once per panel.
     */
    private boolean presetsRequested;
    /**
     * Set when the request returns no set; presets are then resolved one by one from the cache and
     * fetcher.
     */
    private boolean presetsFailed;
    /**
     * Preset ids already handed to the document fetcher, so each missing id is fetched at most
     * once.
     */
    private final HashSet<Long> presetsFetched = new HashSet();
    /** Document ids of the preset emoji. */
    private static final long[] PRESETS = {
        5449505950283078474L, 5420315771991497307L, 5373141891321699086L, 5373026167722876724L,
        5435957248314579621L, 5440354006335495210L,
        5436040291507247633L, 5445284980978621387L, 5442983582882601962L,
        5409008750893734809L, 5371017798065592581L, 5472030678633684592L, 5467583879948803288L,
        5471952986970267163L, 5415696465945173620L, 5397915559037785261L,
        5283020991981693429L, 5283051451889756068L, 5282816560128336499L, 5465449362807070392L,
        5470012829983580233L
    };

    /** Ids of the preset documents resolved so far. */
    private final HashSet<Long> presetIds = new HashSet();

    /** Preset documents; empty placeholders until the preset set has loaded or failed to load. */
    private ArrayList presets() {
        // getStickerSet may return a cached set at once and also call back later; the callback is
        // ignored once a set is held.
        if (presetSet == null && !presetsRequested) {
            presetsRequested = true;
            TLRPC.InputStickerSet set = new TLRPC.TL_inputStickerSetShortName();
            set.short_name = "RestrictedEmoji";
            // On failure, presetsFailed lets presets resolve individually; reload runs on success
            // and on failure.
            TLRPC.TL_messages_stickerSet cached = MediaDataController.getInstance(account).getStickerSet(set, null, false, true, loaded -> {
                if (presetSet != null) return;
                if (loaded != null && loaded.documents != null) {
                    presetSet = loaded;
                } else {
                    presetsFailed = true;
                }
                reload();
            });
            // A cached set counts only if it has documents; otherwise the callback decides.
            if (cached != null && cached.documents != null && !cached.documents.isEmpty()) {
                presetSet = cached;
            }
        }
        ArrayList cells = new ArrayList(PRESETS.length);
        presetIds.clear();
        // Until the set loads or fails, the code below is skipped and PRESETS.length placeholders
        // of id 0 are returned; they draw as circles and can't be picked.
        if (presetSet != null || presetsFailed) {
            HashMap byId = new HashMap();
            if (presetSet != null && presetSet.documents != null) {
                for (TLRPC.Document doc : presetSet.documents) {
                    if (doc != null) byId.put(doc.id, doc);
                }
            }
            // Slot 4 uses the set's first snowflake emoji when the set has one.
            long frost = 0;
            if (presetSet != null && presetSet.packs != null) {
                for (TLRPC.TL_stickerPack pack : presetSet.packs) {
                    if (pack != null && pack.emoticon != null && pack.emoticon.replace("\uFE0F", "").equals("\u2744") && pack.documents != null && !pack.documents.isEmpty()) {
                        // Pack documents are ids, and the first one found replaces the
                        // fourth-index preset.
                        frost = (long) pack.documents.get(0);
                        break;
                    }
                }
            }
            for (int i = 0; i < PRESETS.length; i++) {
                long id = PRESETS[i];
                // The substitution applies only when the set actually contains that document.
                if (i == 4 && frost != 0 && byId.containsKey(frost)) id = frost;
                TLRPC.Document doc = (TLRPC.Document) byId.get(id);
                // Falls back to the shared animated-emoji cache when the set lacks the id or
                // failed to load.
                if (doc == null) doc = AnimatedEmojiDrawable.findDocument(account, id);
                if (doc != null) {
                    cells.add(doc);
                    presetIds.add(doc.id);
                    continue;
                }
                // A still-missing preset is left out of this pass and fetched once; a non-null
                // result reloads the panel on the UI thread.
                if (presetsFetched.add(id)) {
                    AnimatedEmojiDrawable.getDocumentFetcher(account).fetchDocument(id, document -> {
                        AndroidUtilities.runOnUIThread(() -> {
                            if (document != null) {
                                reload();
                            }
                        });
                    });
                }
            }
            return cells;
        }
        for (int i = 0; i < PRESETS.length; i++) {
            cells.add(new TLRPC.TL_documentEmpty());
        }
        return cells;
    }

    /**
     * Chooses the attached child with the smallest decorated top that is at or below the top
     * padding, so a row partly scrolled off is passed over; returns 0 when none qualifies.
     */
    private int firstShownPosition() {
        // The top-most item whose top edge is inside the viewport
        int top = grid.getPaddingTop();
        int best = Integer.MAX_VALUE;
        int position = -1;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            int t = layoutManager.getDecoratedTop(child);
            if (t >= top && t < best) {
                int p = grid.getChildAdapterPosition(child);
                if (p != RecyclerView.NO_POSITION) {
                    best = t;
                    position = p;
                }
            }
        }
        return position != -1 ? position : 0;
    }

    /**
     * Sets smoothScrolling and selects the tab first, so intermediate scroll callbacks can't move
     * the highlight to sections passed on the way.
     */
    private void scrollToSection(int index) {
        if (index < 0 || index >= sections.size()) {
            return;
        }
        smoothScrolling = true;
        tabs.select(index, true);
        int target = ((Section) sections.get(index)).start;
        int first = layoutManager.findFirstVisibleItemPosition();
        // Far targets or disabled animations: jump via scrollHelper instead of a smooth scroll.
        if (layoutManager.findViewByPosition(target) == null && Math.abs(target - first) > spanCount * 9 || !SharedConfig.animationsEnabled()) {
            grid.stopScroll();
            // Direction 0 when the target lies below the first visible row, 1 otherwise.
            scrollHelper.setScrollDirection(first < target ? 0 : 1);
            scrollHelper.scrollToPosition(target, 0, false, true);
        } else {
            // SNAP_TO_START lines the section's first row up with the top of the grid.
            LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }

                @Override
                protected void onStop() {
                    super.onStop();
                    // With no distance to travel the grid never leaves idle, so no state change clears the flag.
                    if (grid.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) smoothScrolling = false;
                }
            };
            // Same target as the jump path: the section's header row, or its first cell when it
            // has no title.
            scroller.setTargetPosition(((Section) sections.get(index)).start);
            layoutManager.startSmoothScroll(scroller);
        }
    }

}
