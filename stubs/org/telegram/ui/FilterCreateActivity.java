// Stand-in for the messenger core's FilterCreateActivity: the chat-folder editor, with the rows and the "NEW" badge that the project's lists reuse (see README).
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaLix.fork.utils.Callbacks;
import com.dalsaLix.storage.data.mapper.todo.ToDoMappingKt;
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor;
import com.dalsaLix.storage.domain.model.Result;
import com.dalsaLix.storage.domain.model.todo.ToDoFolder;
import com.dalsaLix.storage.domain.model.todo.ToDoInviteLink;
import com.dalsaLix.utils.helper.ToDoHelper;

import org.koin.java.KoinJavaComponent;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class FilterCreateActivity extends BaseFragment {

    @Override
    public View createView(Context context) {
        // The messenger's chat-folder editor lets the user name the folder and pick its included
        // and excluded chats; this stub shows only the fixed title and one hint row, and it has no
        // editing.
        StandInScreen.setupActionBar(this, actionBar, "New Folder", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        StandInScreen.addRow(page.column, "Add chats to the folder from the chat list.", null);
        fragmentView = page.root;
        return fragmentView;
    }

    /** A small rounded badge (e.g. "NEW") drawn in place of the text it covers. */
    public static class NewSpan extends ReplacementSpan {

        private final boolean outline;
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private CharSequence text = "NEW";
        private int color;

        public NewSpan(boolean outline) {
            this.outline = outline;
            textPaint.setTypeface(AndroidUtilities.bold());
            textPaint.setTextSize(AndroidUtilities.dp(10));
            backgroundPaint.setStyle(outline ? Paint.Style.STROKE : Paint.Style.FILL);
            backgroundPaint.setStrokeWidth(AndroidUtilities.dp(1));
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setText(CharSequence text) {
            this.text = text;
        }

        private int badgeColor() {
            return color != 0 ? color : Theme.getColor(Theme.key_featuredStickers_addButton);
        }

        @Override
        public int getSize(Paint paint, CharSequence source, int start, int end, Paint.FontMetricsInt fm) {
            return (int) (textPaint.measureText(text, 0, text.length()) + AndroidUtilities.dp(10));
        }

        @Override
        public void draw(Canvas canvas, CharSequence source, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            float width = textPaint.measureText(text, 0, text.length()) + AndroidUtilities.dp(10);
            float height = AndroidUtilities.dp(14);
            float centerY = (top + bottom) / 2f;
            rect.set(x, centerY - height / 2, x + width, centerY + height / 2);
            backgroundPaint.setColor(badgeColor());
            canvas.drawRoundRect(rect, height / 2, height / 2, backgroundPaint);
            textPaint.setColor(outline ? badgeColor() : 0xffffffff);
            canvas.drawText(text, 0, text.length(), x + AndroidUtilities.dp(5), centerY + textPaint.getTextSize() / 2 - AndroidUtilities.dp(1), textPaint);
        }
    }

    /** The blue "create" row of a list (e.g. "Create an invite link"). */
    public static class CreateLinkCell extends FrameLayout {

        private final TextView textView;
        private boolean needDivider;

        public CreateLinkCell(Context context) {
            super(context);
            setWillNotDraw(false);
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4));
            addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 64, 0, 21, 0));
            setMinimumHeight(AndroidUtilities.dp(50));
        }

        public void setText(CharSequence text) {
            textView.setText(text);
        }

        public void setDivider(boolean divider) {
            needDivider = divider;
            invalidate();
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setAlpha(enabled ? 1f : 0.5f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (needDivider) {
                canvas.drawLine(AndroidUtilities.dp(64), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
            }
        }
    }

    /** An invite-link row: a circle icon, a title, a grey subtitle and an options button. */
    public static class LinkCell extends FrameLayout {

        private final ImageView iconView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageView optionsView;
        private boolean needDivider;

        public LinkCell(Context context) {
            super(context);
            setWillNotDraw(false);
            iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            iconView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(32), Theme.getColor(Theme.key_featuredStickers_addButton)));
            addView(iconView, LayoutHelper.createFrame(32, 32, Gravity.LEFT | Gravity.CENTER_VERTICAL, 18, 0, 0, 0));
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleView.setSingleLine(true);
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            addView(titleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 64, 9, 54, 0));
            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            subtitleView.setSingleLine(true);
            subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
            addView(subtitleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 64, 32, 54, 0));
            optionsView = new ImageView(context);
            optionsView.setScaleType(ImageView.ScaleType.CENTER);
            optionsView.setImageResource(R.drawable.ic_ab_other);
            addView(optionsView, LayoutHelper.createFrame(48, 48, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 6, 0));
            setMinimumHeight(AndroidUtilities.dp(60));
        }

        /** The options button hands the cell's tag and itself to the action. */
        public void bind(int iconResId, CharSequence title, CharSequence subtitle, Callbacks.Callback2<Object, View> onOptionsClick, boolean divider) {
            iconView.setImageResource(iconResId);
            titleView.setText(title);
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(subtitle == null ? GONE : VISIBLE);
            optionsView.setOnClickListener(v -> onOptionsClick.invoke(getTag(), v));
            needDivider = divider;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (needDivider) {
                canvas.drawLine(AndroidUtilities.dp(64), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
            }
        }
    }

    /**
     * The sheet that shares a folder's invite links: under its header (whose close button dismisses it) the to-do folder's
     * links as the backend holds them, and a row that creates one through ToDoHelper.createLink.
     */
    public static class FilterInvitesBottomSheet extends org.telegram.ui.ActionBar.BottomSheet {

        private final LinearLayout links;
        private final ToDoInteractor interactor = KoinJavaComponent.get(ToDoInteractor.class);

        public FilterInvitesBottomSheet(BaseFragment fragment, Object filter, Object invites, Object folder) {
            super(fragment.getParentActivity(), false);
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            HeaderView header = new HeaderView(getContext());
            header.bind(R.drawable.msg_link_1, "Share folder", "Invite links", this::dismiss);
            column.addView(header);
            links = new LinearLayout(getContext());
            links.setOrientation(LinearLayout.VERTICAL);
            column.addView(links);
            setCustomView(column);
            String folderId = folder instanceof ToDoFolder ? ToDoMappingKt.mapToId((ToDoFolder) folder) : null;
            if (folderId == null) {
                return;
            }
            StandInScreen.addRow(column, "Create a new link", v -> ToDoHelper.createLink((ToDoFolder) folder, this::addLink,
                    error -> android.widget.Toast.makeText(getContext(), error, android.widget.Toast.LENGTH_SHORT).show()));
            load(interactor.getFolder(folderId), loaded -> {
                for (ToDoInviteLink link : ((ToDoFolder) loaded).getInviteLinks()) {
                    addLink(link.getUrl());
                }
            });
        }

        private void addLink(String url) {
            StandInScreen.addRow(links, url, null);
        }

        /** Runs the request off the main thread; its data goes to onData on it, an error to a toast. */
        private void load(io.reactivex.Observable<? extends Result<?>> request, Callbacks.Callback1<Object> onData) {
            request.filter(result -> !(result instanceof Result.Loading))
                .take(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result instanceof Result.Success) {
                        onData.invoke(result.getData());
                    } else if (result.getError() != null) {
                        android.widget.Toast.makeText(getContext(), String.valueOf(result.getError().getMessage() != null ? result.getError().getMessage() : result.getError().getCode()), android.widget.Toast.LENGTH_SHORT).show();
                    }
                }, error -> android.widget.Toast.makeText(getContext(), String.valueOf(error.getMessage()), android.widget.Toast.LENGTH_SHORT).show());
        }

        /** A sheet's header: an icon, a title, a grey subtitle and a close button. */
        public static class HeaderView extends FrameLayout {

            public final ImageView closeImageView;
            private final ImageView iconView;
            private final TextView titleView;
            private final TextView subtitleView;

            public HeaderView(Context context) {
                super(context);
                iconView = new ImageView(context);
                iconView.setScaleType(ImageView.ScaleType.CENTER);
                addView(iconView, LayoutHelper.createFrame(48, 48, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 16, 0, 0));
                titleView = new TextView(context);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
                addView(titleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 24, 72, 24, 0));
                subtitleView = new TextView(context);
                subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                subtitleView.setGravity(Gravity.CENTER);
                subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
                addView(subtitleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 24, 104, 24, 16));
                closeImageView = new ImageView(context);
                closeImageView.setScaleType(ImageView.ScaleType.CENTER);
                addView(closeImageView, LayoutHelper.createFrame(40, 40, Gravity.RIGHT | Gravity.TOP, 0, 8, 8, 0));
            }

            public void bind(int iconResId, CharSequence title, CharSequence subtitle, Callbacks.Callback onClose) {
                iconView.setImageResource(iconResId);
                titleView.setText(title);
                subtitleView.setText(subtitle);
                closeImageView.setOnClickListener(v -> onClose.invoke());
            }
        }
    }
}
