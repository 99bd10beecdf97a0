// Helper of the stand-ins for the messenger core's screens (DialogsActivity, ChatActivity, ProfileActivity, ...): the plain page each of them shows under its action bar (see README).
package org.telegram.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

final class StandInScreen {

    private StandInScreen() {
    }

    /** Titles the fragment's action bar; with back, its back button closes the fragment. */
    static void setupActionBar(BaseFragment fragment, ActionBar actionBar, CharSequence title, boolean back) {
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(title);
        if (back) {
            actionBar.setBackButtonDrawable(new BackDrawable(false));
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        fragment.finishFragment();
                    }
                }
            });
        }
    }

    /** A grey page below the action bar: root fills the screen, column is its scrolling body of rows. */
    static final class Page {
        final FrameLayout root;
        final LinearLayout column;

        Page(Context context) {
            root = new FrameLayout(context);
            root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
            ScrollView scroll = new ScrollView(context);
            column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(column, new ScrollView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            root.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
    }

    /** A white text row of a page. */
    static TextView addRow(LinearLayout column, CharSequence text, View.OnClickListener onClick) {
        TextView row = new TextView(column.getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        row.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(AndroidUtilities.dp(50));
        row.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(8), AndroidUtilities.dp(21), AndroidUtilities.dp(8));
        if (onClick != null) {
            row.setOnClickListener(onClick);
            row.setForeground(Theme.getSelectorDrawable(false));
        }
        column.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return row;
    }
}
