// Stand-in for the messenger core's FilterChatlistActivity: the screen of a shared folder's invite link (here a to-do folder's, as the to-do screens open it): the link, to copy or to share (see README).
package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dalsaLix.storage.domain.model.todo.ToDoInviteLink;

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
        StandInScreen.addRow(page.column, link.getUrl(), null);
        StandInScreen.addRow(page.column, LocaleController.getString(R.string.CopyLink), v -> {
            AndroidUtilities.addToClipboard(link.getUrl());
            BulletinFactory.of(this).createCopyLinkBulletin().show();
        });
        StandInScreen.addRow(page.column, LocaleController.getString(R.string.ShareFile), v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, link.getUrl());
            getParentActivity().startActivity(Intent.createChooser(intent, null));
        });
        fragmentView = page.root;
        return fragmentView;
    }
}
