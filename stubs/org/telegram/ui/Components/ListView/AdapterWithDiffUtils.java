// Stand-in for the messenger core's AdapterWithDiffUtils: a SelectionAdapter that animates list changes with DiffUtil over Items (see README).
package org.telegram.ui.Components.ListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.Components.RecyclerListView;

import java.util.List;
import java.util.Objects;

public abstract class AdapterWithDiffUtils extends RecyclerListView.SelectionAdapter {

    /** A row: its view type, whether it takes clicks, and how it compares with another. */
    public static class Item {
        public int viewType;
        public boolean selectable;

        public Item(int viewType, boolean selectable) {
            this.viewType = viewType;
            this.selectable = selectable;
        }

        public boolean isSameItem(Item item) {
            return item != null && viewType == item.viewType && Objects.equals(this, item);
        }

        public boolean isSameContent(Item item) {
            return Objects.equals(this, item);
        }
    }

    /** Tells the list what changed from the old items to the new ones. */
    public void setItems(List<? extends Item> oldItems, List<? extends Item> newItems) {
        if (oldItems == null || newItems == null) {
            notifyDataSetChanged();
            return;
        }
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                return oldItems.get(oldPosition).isSameItem(newItems.get(newPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return oldItems.get(oldPosition).isSameContent(newItems.get(newPosition));
            }
        }).dispatchUpdatesTo(this);
    }

    @Override
    public boolean isEnabled(@NonNull RecyclerView.ViewHolder holder) {
        return false;
    }
}
