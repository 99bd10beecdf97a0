package com.dalsaLix.fork.ui.dialog.base;

import android.content.Context;

import com.dalsaLix.fork.recycler.SimpleRecyclerAdapter;
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate;

import org.telegram.ui.Components.BottomSheetWithRecyclerListView;
import org.telegram.ui.Components.RecyclerListView;

/**
 * Sheet whose list is a {@link SimpleRecyclerAdapter} filled by the sheet itself, which must be an
 * {@link AdapterDelegate}; a tap on a row runs the row's click action.
 */
public abstract class BottomSheetWithSimpleRecyclerAdapter extends BottomSheetWithRecyclerListView {

    private SimpleRecyclerAdapter simpleAdapter;

    /** Set by sheets that place their bulletins at the fork position. */
    public boolean isForkBulletinPosition;

    public BottomSheetWithSimpleRecyclerAdapter(Context context) {
        super(context, null, false, false, false, null);
    }

    public abstract CharSequence getActionBarTitle();

    @Override
    protected CharSequence getTitle() {
        return getActionBarTitle();
    }

    @Override
    protected RecyclerListView.SelectionAdapter createAdapter(RecyclerListView listView) {
        SimpleRecyclerAdapter adapter = new SimpleRecyclerAdapter(getContext(), resourcesProvider);
        adapter.setDelegate((AdapterDelegate) this);
        listView.setOnItemClickListener((RecyclerListView.OnItemClickListenerExtended) (view, position, x, y) ->
                adapter.callOnItemClick(position, view, x, y));
        simpleAdapter = adapter;
        return adapter;
    }

    public void updateItems() {
        if (simpleAdapter != null) {
            simpleAdapter.updateItems(true, true);
        }
    }

    @Override
    public void show() {
        if (simpleAdapter != null) {
            simpleAdapter.updateItems(false, true);
        }
        super.show();
    }
}
