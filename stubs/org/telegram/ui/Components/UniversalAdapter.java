// Stand-in for the messenger core's UniversalAdapter: a list adapter filled by a callback with UItems and rebuilt on update (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.ProfileSearchCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Components.ListView.AdapterWithDiffUtils;

import java.util.ArrayList;

public class UniversalAdapter extends AdapterWithDiffUtils {

    protected final RecyclerListView listView;
    protected final Context context;
    protected final int currentAccount;
    protected final int classGuid;
    protected final boolean dialog;
    protected final Theme.ResourcesProvider resourcesProvider;
    private final Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems;
    private final ArrayList<UItem> oldItems = new ArrayList<>();
    private final ArrayList<UItem> items = new ArrayList<>();
    private boolean applyBackground = true;
    private boolean inWhiteSection;

    public UniversalAdapter(RecyclerListView listView, Context context, int currentAccount, int classGuid,
                            Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Theme.ResourcesProvider resourcesProvider) {
        this(listView, context, currentAccount, classGuid, false, fillItems, resourcesProvider);
    }

    public UniversalAdapter(RecyclerListView listView, Context context, int currentAccount, int classGuid, boolean dialog,
                            Utilities.Callback2<ArrayList<UItem>, UniversalAdapter> fillItems, Theme.ResourcesProvider resourcesProvider) {
        this.listView = listView;
        this.context = context;
        this.currentAccount = currentAccount;
        this.classGuid = classGuid;
        this.dialog = dialog;
        this.fillItems = fillItems;
        this.resourcesProvider = resourcesProvider;
    }

    public void setApplyBackground(boolean value) {
        applyBackground = value;
    }

    /** The rows added from here to whiteSectionEnd share a white background. */
    public void whiteSectionStart() {
        inWhiteSection = true;
    }

    public void whiteSectionEnd() {
        inWhiteSection = false;
    }

    /** Refills the rows from the callback and tells the list what changed. */
    public void update(boolean animated) {
        oldItems.clear();
        oldItems.addAll(items);
        items.clear();
        if (fillItems != null) {
            fillItems.run(new WatchingList(), this);
        }
        if (animated) {
            setItems(oldItems, items);
        } else {
            notifyDataSetChanged();
        }
    }

    /** Marks each added row with the white-section state at the time it was added. */
    private class WatchingList extends ArrayList<UItem> {
        @Override
        public boolean add(UItem item) {
            if (item != null) {
                item.whiteSection = inWhiteSection;
                items.add(item);
            }
            return item != null;
        }
    }

    public UItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public ArrayList<UItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public boolean isEnabled(@NonNull RecyclerView.ViewHolder holder) {
        UItem item = getItem(holder.getAdapterPosition());
        return item != null && item.selectable && item.enabled;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        UItem.UItemFactory<?> factory = UItem.UItemFactory.byViewType(viewType);
        if (factory != null) {
            view = factory.createView(context, listView, currentAccount, classGuid, resourcesProvider);
        } else if (viewType == UItem.VIEW_TYPE_HEADER) {
            view = new HeaderCell(context, resourcesProvider);
        } else if (viewType == UItem.VIEW_TYPE_SHADOW) {
            view = new TextInfoPrivacyCell(context, resourcesProvider);
        } else if (viewType == UItem.VIEW_TYPE_PROFILE_CELL) {
            view = new ProfileSearchCell(context, resourcesProvider);
        } else if (viewType == UItem.VIEW_TYPE_FLICKER) {
            FlickerLoadingView flicker = new FlickerLoadingView(context, resourcesProvider);
            flicker.setIsSingleCell(true);
            view = flicker;
        } else {
            view = new FrameLayout(context);
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerListView.Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UItem item = items.get(position);
        View view = holder.itemView;
        boolean divider = position + 1 < items.size() && items.get(position + 1).viewType == item.viewType;
        UItem.UItemFactory<?> factory = UItem.UItemFactory.byViewType(item.viewType);
        if (factory != null) {
            factory.bindView(view, item, divider, this, listView instanceof UniversalRecyclerView ? (UniversalRecyclerView) listView : null);
        } else if (item.viewType == UItem.VIEW_TYPE_HEADER) {
            ((HeaderCell) view).setText(item.text);
        } else if (item.viewType == UItem.VIEW_TYPE_SHADOW) {
            ((TextInfoPrivacyCell) view).setText(item.text);
        } else if (item.viewType == UItem.VIEW_TYPE_PROFILE_CELL) {
            ((ProfileSearchCell) view).setData(item.object, null, item.text, item.subtext, false, false);
            ((ProfileSearchCell) view).useSeparator = divider;
        } else if (item.viewType == UItem.VIEW_TYPE_SPACE) {
            view.setMinimumHeight(item.intValue);
        } else if (item.viewType == UItem.VIEW_TYPE_CUSTOM) {
            FrameLayout frame = (FrameLayout) view;
            frame.removeAllViews();
            if (item.view != null) {
                if (item.view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) item.view.getParent()).removeView(item.view);
                }
                frame.addView(item.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        item.intValue > 0 ? dp(item.intValue) : ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        if (applyBackground && item.whiteSection && item.viewType != UItem.VIEW_TYPE_SHADOW && item.viewType != UItem.VIEW_TYPE_SPACE) {
            view.setBackgroundColor(Theme.getColor(dialog ? Theme.key_dialogBackground : Theme.key_windowBackgroundWhite, resourcesProvider));
        }
        if (item.bind != null) {
            item.bind.run(view);
        }
    }
}
