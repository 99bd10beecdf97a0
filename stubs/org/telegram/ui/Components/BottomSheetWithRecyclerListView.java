// Stand-in for the messenger core's BottomSheetWithRecyclerListView: a BottomSheet whose body is a titled RecyclerListView with the subclass's adapter (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

public abstract class BottomSheetWithRecyclerListView extends BottomSheet {

    protected final BaseFragment baseFragment;
    protected final int currentAccount;
    public RecyclerListView recyclerListView;
    protected LinearLayoutManager layoutManager;
    protected TextView titleView;
    /** The share of the window left empty above the sheet at first. */
    public float topPadding = 0.4f;
    protected boolean takeTranslationIntoAccount;

    public BottomSheetWithRecyclerListView(BaseFragment fragment, boolean needFocus, boolean hasFixedSize) {
        this(fragment.getParentActivity(), fragment, needFocus, hasFixedSize, false, fragment.getResourceProvider());
    }

    public BottomSheetWithRecyclerListView(Context context, BaseFragment fragment, boolean needFocus, boolean hasFixedSize, boolean useNested, Theme.ResourcesProvider resourcesProvider) {
        super(context, needFocus, resourcesProvider);
        baseFragment = fragment;
        currentAccount = fragment != null ? fragment.getCurrentAccount() : UserConfig.selectedAccount;
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleView.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(dp(21), 0, dp(21), 0);
        column.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));
        recyclerListView = new RecyclerListView(context, resourcesProvider);
        recyclerListView.setLayoutManager(layoutManager = new LinearLayoutManager(context));
        recyclerListView.setHasFixedSize(hasFixedSize);
        recyclerListView.setAdapter(createAdapter(recyclerListView));
        column.addView(recyclerListView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        setCustomView(column);
    }

    protected abstract CharSequence getTitle();

    protected abstract RecyclerListView.SelectionAdapter createAdapter(RecyclerListView listView);

    @Override
    public void show() {
        CharSequence title = getTitle();
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        super.show();
    }

    public void updateTitle() {
        titleView.setText(getTitle());
    }

    /** Called with the sheet's top edge as it moves. */
    public void onSheetTop(float top) {
    }

    public RecyclerListView getRecyclerListView() {
        return recyclerListView;
    }
}
