// Stand-in for the messenger core's UserSelectorBottomSheet: picks whom to gift premium among the people of the account's chats, then opens the gift sheet for the one picked (see README).
package org.telegram.ui.Components.Premium.boosts;

import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.Cells.UserCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Premium.GiftPremiumBottomSheet;
import org.telegram.ui.LaunchActivity;

public class UserSelectorBottomSheet extends BottomSheet {

    public static UserSelectorBottomSheet instance;

    /** Opens over the top screen; a user id other than 0 is picked at once. The birthday state is the core's and unused here. */
    public static void open(long userId, Object birthdayState, boolean isForkPremium) {
        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
        if (fragment == null || instance != null) {
            return;
        }
        TLRPC.User user = userId == 0 ? null : MessagesController.getInstance(UserConfig.selectedAccount).getUser(userId);
        if (user != null) {
            fragment.showDialog(new GiftPremiumBottomSheet(fragment, user));
            return;
        }
        UserSelectorBottomSheet sheet = new UserSelectorBottomSheet(fragment);
        instance = sheet;
        fragment.showDialog(sheet, d -> instance = null);
    }

    // The gift sheet stand-in offers the app's premium either way, so both kinds of gift take the same path.
    private UserSelectorBottomSheet(BaseFragment fragment) {
        super(fragment.getParentActivity(), false, fragment.getResourceProvider());
        setTitle("Gift Premium", true);
        MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (TLRPC.Dialog dialog : controller.dialogsUsersOnly) {
            TLRPC.User user = controller.getUser(dialog.id);
            if (user == null || user.self || user.bot || UserObject.isDeleted(user)) {
                continue;
            }
            UserCell cell = new UserCell(getContext(), 16, 0, false, fragment.getResourceProvider());
            cell.setData(user, UserObject.getUserName(user), null, 0, true);
            cell.setOnClickListener(v -> {
                dismiss();
                fragment.showDialog(new GiftPremiumBottomSheet(fragment, user));
            });
            list.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        setCustomView(scroll);
    }
}
