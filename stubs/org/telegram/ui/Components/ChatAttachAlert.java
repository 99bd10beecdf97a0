// Stand-in for the messenger core's ChatAttachAlert: the attach sheet. Here it holds the fork's to-do task editing mode (save, toggle done, delete); no media pickers (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

public class ChatAttachAlert extends BottomSheet {

    public interface ChatAttachViewDelegate {
        void didPressedButton(int button, boolean arg, boolean notify, int scheduleDate, int scheduleRepeatPeriod, long effectId, boolean invertMedia, boolean forceDocument, long payStars);

        default void onCameraOpened() {
        }

        default void doOnIdle(Runnable runnable) {
            runnable.run();
        }
    }

    protected final BaseFragment baseFragment;
    private ChatAttachViewDelegate delegate;
    private final LinearLayout actionsLayout;

    public ChatAttachAlert(Context context, BaseFragment parentFragment, boolean forceDarkTheme, boolean showingFromDialog, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
        super(context, needFocus, resourcesProvider);
        baseFragment = parentFragment;
        actionsLayout = new LinearLayout(context);
        actionsLayout.setOrientation(LinearLayout.VERTICAL);
        setCustomView(actionsLayout);
    }

    public void setDelegate(ChatAttachViewDelegate delegate) {
        this.delegate = delegate;
    }

    /** The attach menu's buttons, by their titles; a tap hands the button's index to the delegate. */
    public void setButtons(java.util.List<? extends CharSequence> titles) {
        actionsLayout.removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            final int button = i;
            addAction(titles.get(i), Theme.key_dialogTextBlack, () -> {
                if (delegate != null) {
                    delegate.didPressedButton(button, false, true, 0, 0, 0, false, false, 0);
                }
            });
        }
    }

    /** Opens the alert on a task: its rows save it, toggle its status or delete it, each handing the task back. */
    public <T> void enableEditToDoTaskMode(T task, Utilities.Callback<T> onSave, Utilities.Callback<T> onChangeStatus, Utilities.Callback<T> onDelete) {
        actionsLayout.removeAllViews();
        addAction("Save", Theme.key_dialogTextBlack, () -> onSave.run(task));
        addAction("Mark as done", Theme.key_dialogTextBlack, () -> onChangeStatus.run(task));
        addAction("Delete", Theme.key_text_RedRegular, () -> onDelete.run(task));
    }

    private void addAction(CharSequence text, int colorKey, Runnable action) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setTextColor(getThemedColor(colorKey));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(21), 0, dp(21), 0);
        row.setBackground(Theme.getSelectorDrawable(false));
        row.setOnClickListener(v -> {
            action.run();
            dismiss();
        });
        actionsLayout.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
