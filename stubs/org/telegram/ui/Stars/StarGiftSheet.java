// Stand-in for the messenger core's StarGiftSheet: in the fork it shows the daily check-in's rolled gift, the rewards it was picked from and the one won (see README).
package org.telegram.ui.Stars;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaLix.storage.domain.model.daily_checkin.DailyCheckInReward;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.util.List;

public class StarGiftSheet extends BottomSheet {

    /** The rolled-gift sheet: rewards are the candidates, reward the one won; the packs hold their pictures. */
    public StarGiftSheet(Context context, int currentAccount, long dialogId, Theme.ResourcesProvider resourcesProvider, Object savedGift,
                         boolean rolling, List<DailyCheckInReward> rewards, DailyCheckInReward reward,
                         TLRPC.TL_messages_stickerSet stickerPack, TLRPC.TL_messages_stickerSet emojiPack, boolean isNewRoll) {
        super(context, false, resourcesProvider);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(20));
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
        title.setText(reward != null ? reward.getName() : "");
        column.addView(title, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        if (reward != null) {
            TextView value = new TextView(context);
            value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            value.setGravity(Gravity.CENTER);
            value.setTextColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
            value.setText(reward.getValue());
            column.addView(value, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 6, 0, 12));
        }
        if (rewards != null) {
            for (DailyCheckInReward candidate : rewards) {
                TextView row = new TextView(context);
                row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                row.setGravity(Gravity.CENTER);
                row.setTextColor(Theme.getColor(candidate == reward ? Theme.key_windowBackgroundWhiteBlueText : Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
                row.setText(candidate.getName() + " \u00b7 " + candidate.getValue());
                column.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 2));
            }
        }
        setCustomView(column);
    }
}
