// Stand-in for the messenger core's side menu (its drawer), opened from the chat list's action bar: the header and the items that
// DrawerManager keeps, each item opening what it names, and the app's social networks row (see README). A plain dialog at the window's left edge.
package org.telegram.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalsaLix.fork.enums.SettingsTabItemType;
import com.dalsaLix.fork.extensions.ForkControllerReceiverExtKt;
import com.dalsaLix.fork.model.settings.drawer.DrawerSettings;
import com.dalsaLix.fork.ui.view.SocialNetworksRowView;
import com.dalsaLix.fork.utils.SettingsTabItemHelper;
import com.dalsaLix.ui.drawer.DrawerItemType;
import com.dalsaLix.ui.mini_apps.root.MiniAppsRootFragment;
import com.dalsaLix.utils.helper.MiniAppsHelper;
import com.dalsaLix.utils.helper.referral.ReferralLinkHelper;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

public class SideMenu extends Dialog {

    public SideMenu(BaseFragment fragment) {
        super(fragment.getParentActivity());
        DrawerSettings settings = ForkControllerReceiverExtKt.forkController(fragment.getCurrentAccount()).getDrawerManager().getSettings();
        TLRPC.User user = UserConfig.getInstance(fragment.getCurrentAccount()).getCurrentUser();
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(16), AndroidUtilities.dp(21), AndroidUtilities.dp(8));
        if (settings.isHeaderUserAvatarVisible()) {
            BackupImageView avatar = new BackupImageView(getContext());
            avatar.setRoundRadius(AndroidUtilities.dp(32));
            avatar.setForUserOrChat(user, new AvatarDrawable(user));
            header.addView(avatar, LayoutHelper.createLinear(64, 64));
        }
        if (settings.isHeaderTitleVisible()) {
            TextView title = headerText(headerLine(user, settings.getHeaderTitleType().name()), 17);
            title.setTypeface(AndroidUtilities.bold());
            header.addView(title);
        }
        if (settings.isHeaderSubtitleVisible()) {
            header.addView(headerText(headerLine(user, settings.getHeaderSubtitleType().name()), 14));
        }
        column.addView(header);
        if (settings.isHeaderArchiveButtonVisible()) {
            item(column, fragment, "Archived Chats", SettingsTabItemType.ARCHIVE);
        }
        for (DrawerItemType type : DrawerItemType.values()) {
            if (settings.getItems().get(type) != null && settings.getItems().get(type).isEnabled()) {
                switch (type) {
                    case MINI_APPS:
                        // The remote config can switch the mini apps catalog off.
                        if (!MiniAppsHelper.isFeatureEnabled) {
                            break;
                        }
                        StandInScreen.addRow(column, LocaleController.getString(R.string.drawer_mini_apps), v -> {
                            dismiss();
                            fragment.presentFragment(new MiniAppsRootFragment());
                        });
                        break;
                    case INVITE_FRIENDS:
                        StandInScreen.addRow(column, "Invite Friends", v -> {
                            dismiss();
                            ReferralLinkHelper.showShareSheet(fragment);
                        });
                        break;
                    default:
                        SettingsTabItemType opens = type == DrawerItemType.CLOUD ? SettingsTabItemType.SAVED_MESSAGES : SettingsTabItemType.valueOf(type.name());
                        item(column, fragment, opens.getTitle(), opens);
                }
            }
        }
        // The app's social networks at the menu's foot: a tap opens one, a long press copies its link.
        SocialNetworksRowView socialNetworks = new SocialNetworksRowView(getContext());
        socialNetworks.setListener((network, isLongClick) -> {
            if (isLongClick) {
                AndroidUtilities.addToClipboard(network.getLink());
                return;
            }
            dismiss();
            Browser.openUrl(fragment.getParentActivity(), network.getLink());
        });
        column.addView(socialNetworks, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(column);
        setContentView(scroll);
        // The menu is a dialog pinned to the window's start edge, 300dp wide and as tall as the
        // window. Unlike the messenger core's drawer, a swipe cannot drag it open or shut.
        getWindow().setGravity(Gravity.START);
        getWindow().setLayout(AndroidUtilities.dp(300), ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** A row that closes the menu and opens what the settings tab's item of that type opens. */
    private void item(LinearLayout column, BaseFragment fragment, CharSequence title, SettingsTabItemType opens) {
        StandInScreen.addRow(column, title, v -> {
            dismiss();
            SettingsTabItemHelper.open(fragment, opens);
        });
    }

    private TextView headerText(CharSequence text, int size) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        return view;
    }

    /** The header's line of the given type (DrawerHeaderTitleType and DrawerHeaderSubtitleType share their names). */
    private static String headerLine(TLRPC.User user, String type) {
        switch (type) {
            case "PHONE":
                return "+" + user.phone;
            case "USERNAME":
                return "@" + UserObject.getPublicUsername(user);
            case "USER_ID":
                return String.valueOf(user.id);
            default:
                return UserObject.getUserName(user);
        }
    }
}
