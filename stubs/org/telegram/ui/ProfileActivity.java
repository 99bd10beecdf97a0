// Stand-in for the messenger core's ProfileActivity: a user's or chat's profile page (avatar, ringed where the peer has stories; name with its profile mark and emoji status, username, the chat's topics, a button to open the chat) (see README).
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaLix.domain.styled_profiles.StyledProfilesHelper;
import com.dalsaLix.fork.enums.ProfileDataField;
import com.dalsaLix.fork.enums.ProfileIdType;
import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.model.settings.profile.ProfileSettings;
import com.dalsaLix.fork.model.settings.stories.StoriesSettings;
import com.dalsaLix.utils.helper.ForkPremiumHelper;
import com.dalsaLix.fork.manager.TopicsManager;
import com.dalsaLix.fork.model.settings.topics.TopicSettings;
import com.dalsaLix.fork.model.settings.topics.TopicsSettings;
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark;
import com.dalsaLix.ui.topics.ProfileTopicsView;
import com.dalsaLix.ui.topics.TopicsChooserDialog;

import org.telegram.messenger.ChatObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;

import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Cells.UserCell;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.EmojiStatusView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ProfileBalanceView;
import org.telegram.ui.Wallet.GramWallet;
import org.telegram.ui.Wallet.ProfileWalletCardDialog;
import org.telegram.ui.QrShare.QrShareView;

import java.util.Collections;
import java.util.HashSet;

public class ProfileActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /** The rounded pill that holds a profile action's button. */
    public static class Button2 extends FrameLayout {
        public Button2(Context context) {
            super(context);
        }
    }

    public long dialogId;
    private TLRPC.User user;
    private TLRPC.Chat chat;
    private boolean myProfile;
    /** The mark that the user styled the profile with, beside the name. */
    private ImageView profileMarkView;
    /** A premium user's emoji status, beside the name. */
    private EmojiStatusView emojiStatusView;
    /** The chat list's topics that hold this chat; none on the own profile. */
    private ProfileTopicsView topicsView;

    public ProfileActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        long userId = arguments.getLong("user_id", 0);
        long chatId = arguments.getLong("chat_id", 0);
        if (userId != 0) {
            // Unlike the messenger core's ProfileActivity, whose onFragmentCreate returns false
            // and stops the screen when the user or chat can't be found, this stub goes on with a
            // null user or chat, and createView then titles the page with the dialog id.
            user = getMessagesController().getUser(userId);
            dialogId = userId;
        } else if (chatId != 0) {
            chat = getMessagesController().getChat(chatId);
            dialogId = -chatId;
        } else {
            dialogId = arguments.getLong("dialog_id", 0);
        }
        myProfile = arguments.getBoolean("my_profile", false);
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.profileMarksLoaded);
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.profileMarksLoaded);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.profileMarksLoaded) {
            updateProfileMark();
        } else if (id == NotificationCenter.updateInterfaces && ((int) args[0] & MessagesController.UPDATE_MASK_EMOJI_STATUS) != 0 && emojiStatusView != null) {
            emojiStatusView.setUser(currentAccount, user);
        }
    }

    /** Shows the user's mark once it is loaded and on; a user without one shows none. */
    private void updateProfileMark() {
        if (profileMarkView == null) {
            return;
        }
        ProfileMark mark = user != null ? StyledProfilesHelper.getProfileMark(user.id) : null;
        boolean shown = mark != null && mark.isEnabled() && !mark.isLoading();
        profileMarkView.setImageBitmap(shown ? mark.getIconBitmap() : null);
        profileMarkView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private TopicsManager getTopicsManager() {
        return ForkControllerExtKt.forkController(currentAccount).getTopicsManager();
    }

    private void saveTopics(TopicsSettings settings) {
        getTopicsManager().setSettings(settings, false);
        topicsView.setSettings(settings);
    }

    /** The sheet where the topics that hold this chat are ticked; a new topic holds this chat. */
    private void openTopicsChooser() {
        TopicsChooserDialog[] chooser = new TopicsChooserDialog[1];
        chooser[0] = new TopicsChooserDialog(getParentActivity(), dialogId, getTopicsManager().getSettings(), () -> {
            TopicsManager manager = getTopicsManager();
            TopicSettings topic = manager.createNewTopic(new HashSet<>(Collections.singleton(dialogId)));
            saveTopics(manager.getSettings().setTopic(topic));
            chooser[0].dismiss();
        }, settings -> {
            saveTopics(settings);
            chooser[0].dismiss();
        }, getResourceProvider());
        showDialog(chooser[0]);
    }

    public long getDialogId() {
        return dialogId;
    }

    @Override
    public View createView(Context context) {
        CharSequence name = user != null ? UserObject.getUserName(user) : chat != null ? chat.title : String.valueOf(dialogId);
        StandInScreen.setupActionBar(this, actionBar, name, true);
        if (user != null && user.id == getUserConfig().getClientUserId()) {
            actionBar.createMenu().addItem(1, "QR").setOnClickListener(v -> QrShareView.open(this));
        }
        StandInScreen.Page page = new StandInScreen.Page(context);
        String username = user != null ? UserObject.getPublicUsername(user) : chat != null ? chat.username : null;
        // The peer's avatar, ringed where it has stories and the Stories page shows them on profiles ("Profile photo";
        // the page shows it on for users without premium); a tap on the ring opens them.
        TextView avatar = UserCell.createAvatarView(context);
        UserCell.setAvatarLetter(avatar, name);
        page.column.addView(avatar, LayoutHelper.createLinear(80, 80, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 8));
        StoriesSettings stories = ForkControllerExtKt.forkController(currentAccount).getStoriesManager().getSettings();
        UserCell.setStoriesRing(avatar, this, getMessagesController().getStoriesController().dialogListStories, dialogId, !ForkPremiumHelper.isPremium() || stories.isSettingsEnabled() && stories.isAvatarsInProfileEnabled());
        if (user != null) {
            profileMarkView = new ImageView(context);
            profileMarkView.setContentDescription("Profile mark");
            page.column.addView(profileMarkView, LayoutHelper.createLinear(32, 32, 16, 8, 16, 0));
            updateProfileMark();
            emojiStatusView = new EmojiStatusView(context);
            emojiStatusView.setUser(currentAccount, user);
            page.column.addView(emojiStatusView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 16, 8, 16, 0));
        }
        // ProfileManager: the ID row in its form, and the data rows it hides.
        ProfileSettings profile = ForkControllerExtKt.forkController(currentAccount).getProfileManager().getSettings();
        boolean own = dialogId == UserConfig.getInstance(currentAccount).getClientUserId();
        if (profile.getIdType() != ProfileIdType.HIDDEN) {
            String botApiPrefix = chat == null ? "" : ChatObject.isChannel(chat) ? "-100" : "-";
            StandInScreen.addRow(page.column, "ID: " + (profile.getIdType() == ProfileIdType.BOT_API ? botApiPrefix : "") + Math.abs(dialogId), null);
        }
        if (username != null && !profile.isDataFieldHiddenFor(ProfileDataField.USERNAME, own)) {
            StandInScreen.addRow(page.column, "@" + username, null);
        }
        if (user != null) {
            // The user's wallet card, when the full info holds one: its balance button opens the card.
            getMessagesController().loadFullUser(user, classGuid, false, full -> {
                if (full == null || full.wallet_card == null) return;
                ProfileBalanceView balance = new ProfileBalanceView(context);
                TextView text = new TextView(context);
                text.setText(GramWallet.formatGrams(full.wallet_card.balance));
                text.setTextSize(16);
                text.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(12), AndroidUtilities.dp(21), AndroidUtilities.dp(12));
                balance.addView(text);
                balance.setOnClickListener(v -> new ProfileWalletCardDialog(this, balance, user, full.wallet_card).show());
                page.column.addView(balance, 1, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            });
        }
        if (!myProfile) {
            topicsView = new ProfileTopicsView(context, dialogId, this::saveTopics);
            topicsView.setSettings(getTopicsManager().getSettings());
            topicsView.setOnClickListener(v -> openTopicsChooser());
            page.column.addView(topicsView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        if (user != null && user.phone != null && !user.phone.isEmpty() && !profile.isDataFieldHiddenFor(ProfileDataField.PHONE, own)) {
            StandInScreen.addRow(page.column, "+" + user.phone, null);
        }
        if (user != null && !own && !user.bot) {
            StandInScreen.addRow(page.column, "Gift Premium", v -> showDialog(new org.telegram.ui.Components.Premium.GiftPremiumBottomSheet(this, user)));
        }
        StandInScreen.addRow(page.column, "Open chat", v -> {
            Bundle args = new Bundle();
            if (dialogId > 0) {
                args.putLong("user_id", dialogId);
            } else {
                args.putLong("chat_id", -dialogId);
            }
            presentFragment(new ChatActivity(args));
        });
        fragmentView = page.root;
        return fragmentView;
    }
}
