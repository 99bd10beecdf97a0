// Stand-in for the messenger core's ChatAttachAlertAudioLayout: here only its empty-search view as a UItem factory (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;

/**
 * In this stub the class only holds EmptyView, unlike the messenger's ChatAttachAlertAudioLayout,
 * which is the attach sheet's audio picker.
 */
public class ChatAttachAlertAudioLayout {

    /** A title and a subtitle saying that a search found nothing. */
    public static class EmptyView extends LinearLayout {
        public final TextView titleTextView;
        public final TextView subtitleTextView;

        public EmptyView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
            setPadding(pad, pad, pad, pad);
            titleTextView = new TextView(context);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            titleTextView.setGravity(Gravity.CENTER);
            titleTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            addView(titleTextView);
            subtitleTextView = new TextView(context);
            subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            subtitleTextView.setGravity(Gravity.CENTER);
            subtitleTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
            addView(subtitleTextView);
        }

        public static class Factory extends UItem.UItemFactory<EmptyView> {
            static {
                setup(new Factory());
            }

            @Override
            public EmptyView createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new EmptyView(context, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                EmptyView emptyView = (EmptyView) view;
                emptyView.titleTextView.setText(item.text);
                emptyView.subtitleTextView.setText(item.subtext);
            }

            @Override
            public boolean isClickable() {
                return false;
            }

            public static UItem as(CharSequence title, CharSequence subtitle) {
                UItem item = UItem.ofFactory(Factory.class);
                item.text = title;
                item.subtext = subtitle;
                item.selectable = false;
                return item;
            }
        }
    }
}
