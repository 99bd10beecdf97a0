// Stand-in for the messenger core's UniversalRecyclerView: a RecyclerListView with a UniversalAdapter and item click callbacks (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

public class UniversalRecyclerView extends RecyclerListView {

    public interface OnItemClick {
        void onClick(UItem item, View view, int position, float x, float y);
    }

    public interface OnItemLongClick {
        boolean onLongClick(UItem item, View view, int position, float x, float y);
    }

    public final UniversalAdapter adapter;
    public final LinearLayoutManager layoutManager;
    /** True while a finger drags the list. */
    public boolean scrollingByUser;

    public UniversalRecyclerView(BaseFragment fragment, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, OnItemClick onClick, OnItemLongClick onLongClick) {
        this(fragment.getContext(), fragment.getCurrentAccount(), fragment.getClassGuid(), fillItems, onClick, onLongClick, fragment.getResourceProvider());
    }

    public UniversalRecyclerView(Context context, int currentAccount, int classGuid, Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems,
                                 OnItemClick onClick, OnItemLongClick onLongClick, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
        setLayoutManager(layoutManager = new LinearLayoutManager(context));
        setAdapter(adapter = new UniversalAdapter(this, context, currentAccount, classGuid, fillItems, resourcesProvider));
        if (onClick != null) {
            setOnItemClickListener((view, position, x, y) -> {
                UItem item = adapter.getItem(position);
                if (item != null) {
                    onClick.onClick(item, view, position, x, y);
                }
            });
        }
        if (onLongClick != null) {
            setOnItemLongClickListener((view, position, x, y) -> {
                UItem item = adapter.getItem(position);
                return item != null && onLongClick.onLongClick(item, view, position, x, y);
            });
        }
        adapter.update(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
            scrollingByUser = true;
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            scrollingByUser = false;
        }
        return super.onTouchEvent(e);
    }

    public UItem findItemByItemId(int id) {
        for (UItem item : adapter.getItems()) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }
}
