// Stand-in for the messenger core's AffiliateProgramFragment: only its coloured-icon text cell (and that cell's list item) is used here (see README).
package org.telegram.ui.bots;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

public class AffiliateProgramFragment {

    /** A row with an icon on a coloured circle, a title and a subtitle. */
    public static class ColorfulTextCell extends FrameLayout {

        private final ImageView iconView;
        private final GradientDrawable iconBackground = new GradientDrawable();
        private final TextView titleView;
        private final TextView subtitleView;

        public ColorfulTextCell(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            iconBackground.setShape(GradientDrawable.OVAL);
            iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            iconView.setBackground(iconBackground);
            iconView.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
            addView(iconView, LayoutHelper.createFrame(30, 30, Gravity.CENTER_VERTICAL | Gravity.LEFT, 17, 0, 0, 0));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            texts.addView(titleView);
            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
            texts.addView(subtitleView);
            addView(texts, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 64, 10, 21, 10));
            setMinimumHeight(AndroidUtilities.dp(58));
        }

        public void set(int color, int iconResId, CharSequence title, CharSequence subtitle) {
            iconBackground.setColor(color);
            iconView.setImageResource(iconResId);
            titleView.setText(title);
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(subtitle == null ? GONE : VISIBLE);
        }

        /** The cell as an item of a UniversalAdapter list. */
        public static class Factory extends UItem.UItemFactory<ColorfulTextCell> {
            static {
                setup(new Factory());
            }

            @Override
            public ColorfulTextCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new ColorfulTextCell(context, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((ColorfulTextCell) view).set(item.intValue, (int) item.object, item.text, item.subtext);
            }

            public static UItem as(int id, int color, int iconResId, CharSequence title, CharSequence subtitle) {
                UItem item = UItem.ofFactory(Factory.class);
                item.id = id;
                item.intValue = color;
                item.object = iconResId;
                item.text = title;
                item.subtext = subtitle;
                return item;
            }
        }
    }
}
