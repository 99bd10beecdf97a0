// Stand-in for the messenger core's FilterChatlistActivity: the screen of a shared folder's invite link (here a to-do folder's, as the to-do screens open it): the link, to copy or to share (see README).
package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dalsaLix.storage.domain.model.todo.ToDoInviteLink;
import com.dalsaLix.utils.helper.referral.TelegramLinkHelper;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;

public class FilterChatlistActivity extends BaseFragment {

    public final ToDoInviteLink link;
    public final String folderId;

    /** The chat folder and its invite are the core's; the to-do screens pass a to-do folder's link and id instead. */
    public FilterChatlistActivity(Object filter, Object invite, ToDoInviteLink link, String folderId) {
        super();
        this.link = link;
        this.folderId = folderId;
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, link.getUrl(), true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        StandInScreen.addRow(page.column, TelegramLinkHelper.toShownLink(link.getUrl()), null);
        StandInScreen.addRow(page.column, LocaleController.getString(R.string.CopyLink), v -> {
            // A link on the messenger's hosts may be copied in its shared form: the app asks which.
            Runnable copied = () -> BulletinFactory.of(this).createCopyLinkBulletin().show();
            if (!TelegramLinkHelper.isOnTelegramHost(link.getUrl()) || !TelegramLinkHelper.showCopyChoice(context, getResourceProvider(), link.getUrl(), "folder", copied)) {
                AndroidUtilities.addToClipboard(link.getUrl());
                copied.run();
            }
        });
        StandInScreen.addRow(page.column, LocaleController.getString(R.string.ShareFile), v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, TelegramLinkHelper.onLinkShared(link.getUrl(), "folder"));
            getParentActivity().startActivity(Intent.createChooser(intent, null));
        });
        fragmentView = page.root;
        return fragmentView;
    }
}
