// Stand-in for the messenger core's music screen: the account's music under the tabs the app names (MusicTabType): the playlists that MusicManager keeps (albums), the channels and the bots of the account's chats; it opens on the tab last chosen and keeps the choice (see README).
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.manager.MusicManager;
import com.dalsaLix.fork.model.settings.music.MusicPlaylistSettings;
import com.dalsaLix.fork.model.settings.music.MusicSettings;
import com.dalsaLix.ui.music.MusicTabType;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

public class MusicActivity extends BaseFragment {

    private MusicManager musicManager;
    private MusicTabType currentTab;
    private LinearLayout tabBar;
    private LinearLayout rows;

    @Override
    public boolean onFragmentCreate() {
        musicManager = ForkControllerExtKt.forkController(currentAccount).getMusicManager();
        currentTab = musicManager.getSettings().getLastTab();
        return super.onFragmentCreate();
    }

    public MusicTabType getCurrentTab() {
        return currentTab;
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, LocaleController.getString(R.string.cloud_filter_music), true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        tabBar = new LinearLayout(context);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        for (MusicTabType tab : MusicTabType.values()) {
            TextView button = new TextView(context);
            button.setText(tab.getTitle());
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            button.setOnClickListener(v -> selectTab(tab));
            tabBar.addView(button, LayoutHelper.createLinear(0, 48, 1f));
        }
        page.column.addView(tabBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        page.column.addView(rows, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        fragmentView = page.root;
        showTab();
        return fragmentView;
    }

    /** Shows the tab and keeps it as the one the screen opens on next time. */
    public void selectTab(MusicTabType tab) {
        currentTab = tab;
        musicManager.editSettings(false, settings -> settings.setLastTab(tab));
        showTab();
    }

    private void showTab() {
        if (rows == null) {
            return;
        }
        MusicTabType[] tabs = MusicTabType.values();
        for (int i = 0; i < tabs.length; i++) {
            TextView button = (TextView) tabBar.getChildAt(i);
            button.setTextColor(Theme.getColor(tabs[i] == currentTab ? Theme.key_windowBackgroundWhiteBlueText : Theme.key_windowBackgroundWhiteGrayText));
            button.setTypeface(tabs[i] == currentTab ? AndroidUtilities.bold() : null);
        }
        rows.removeAllViews();
        if (currentTab == MusicTabType.ALBUMS) {
            MusicSettings settings = musicManager.getSettings();
            for (MusicPlaylistSettings playlist : settings.getPlaylists().values()) {
                addDialogRow(playlist.getDialogId(), " (" + playlist.getMessages().size() + ")");
            }
        } else {
            ArrayList<TLRPC.Dialog> dialogs = getMessagesController().getDialogs(0);
            for (int i = 0; dialogs != null && i < dialogs.size(); i++) {
                long dialogId = dialogs.get(i).id;
                if (currentTab == MusicTabType.CHANNELS ? isChannel(dialogId) : isBot(dialogId)) {
                    addDialogRow(dialogId, "");
                }
            }
        }
    }

    private boolean isChannel(long dialogId) {
        TLRPC.Chat chat = DialogObject.isChatDialog(dialogId) ? getMessagesController().getChat(-dialogId) : null;
        return chat != null && ChatObject.isChannelAndNotMegaGroup(chat);
    }

    private boolean isBot(long dialogId) {
        TLRPC.User user = DialogObject.isUserDialog(dialogId) ? getMessagesController().getUser(dialogId) : null;
        return user != null && user.bot;
    }

    private void addDialogRow(long dialogId, String suffix) {
        TLRPC.User user = DialogObject.isUserDialog(dialogId) ? getMessagesController().getUser(dialogId) : null;
        TLRPC.Chat chat = user == null ? getMessagesController().getChat(-dialogId) : null;
        CharSequence name = user != null ? UserObject.getUserName(user) : chat != null ? chat.title : String.valueOf(dialogId);
        StandInScreen.addRow(rows, name + suffix, v -> {
            Bundle args = new Bundle();
            if (user != null || chat == null) {
                args.putLong("user_id", dialogId);
            } else {
                args.putLong("chat_id", -dialogId);
            }
            presentFragment(new ChatActivity(args));
        });
    }
}
