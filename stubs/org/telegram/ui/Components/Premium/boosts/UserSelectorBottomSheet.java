// Stand-in for the messenger core's UserSelectorBottomSheet: picks the user to gift premium to, from the users among the account's chats (see README).
package org.telegram.ui.Components.Premium.boosts;

import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.ContactsController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Premium.GiftPremiumBottomSheet;
import org.telegram.ui.LaunchActivity;

public class UserSelectorBottomSheet extends BottomSheet {

    /** Shows the selector over the top screen; a picked user gets the gift sheet. */
    public static void open(long dialogId, Object birthdays, boolean isForkPremium) {
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        if (fragment == null || fragment.getParentActivity() == null) {
            return;
        }
        fragment.showDialog(new UserSelectorBottomSheet(fragment, dialogId));
    }

    public UserSelectorBottomSheet(BaseFragment fragment, long dialogId) {
        super(fragment.getParentActivity(), false, fragment.getResourceProvider());
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        for (TLRPC.Dialog dialog : controller.getDialogs(0)) {
            if (!DialogObject.isUserDialog(dialog.id) || (dialogId != 0 && dialog.id != dialogId)) {
                continue;
            }
            TLRPC.User user = controller.getUser(dialog.id);
            if (user == null || user.self || user.bot) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(ContactsController.formatName(user.first_name, user.last_name));
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, fragment.getResourceProvider()));
            row.setOnClickListener(v -> {
                dismiss();
                fragment.showDialog(new GiftPremiumBottomSheet(fragment, user));
            });
            column.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 21, 0, 21, 0));
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(column);
        setCustomView(scroll);
    }
}
