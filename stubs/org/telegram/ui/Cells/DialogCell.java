// Stand-in for the messenger core's DialogCell: one chat of the chat list, with an avatar (ringed where the peer has stories, playing where it is a video), the chat's name (with a premium user's badge and emoji status) and its unread count (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.EmojiStatusView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.DialogsActivity;

import com.dalsaLix.fork.model.settings.stories.StoriesSettings;


import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.utils.helper.PinnedChatsHelper;

public class DialogCell extends FrameLayout {

    private final DialogsActivity parentFragment;
    private final TextView avatarView;
    private final TextView nameTextView;
    private final EmojiStatusView emojiStatusView;
    private final TextView counterView;
    /** A pinned chat's description, under its name. */
    private final TextView descriptionView;
    private long currentDialogId;
    public boolean useSeparator = true;

    public DialogCell(DialogsActivity fragment, Context context, boolean needCheck, boolean forceThreeLines) {
        super(context);
        parentFragment = fragment;
        setWillNotDraw(false);
        avatarView = UserCell.createAvatarView(context);
        addView(avatarView, LayoutHelper.createFrame(54, 54, Gravity.CENTER_VERTICAL | Gravity.LEFT, 10, 0, 0, 0));
        nameTextView = new TextView(context);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nameTextView.setSingleLine(true);
        nameTextView.setTypeface(AndroidUtilities.bold());
        nameTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        // the name, with a premium user's emoji status beside it
        LinearLayout nameRow = new LinearLayout(context);
        nameRow.addView(nameTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        emojiStatusView = new EmojiStatusView(context);
        nameRow.addView(emojiStatusView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 4, 0, 0, 0));
        addView(nameRow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 76, 0, 56, 0));
        descriptionView = new TextView(context);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        descriptionView.setSingleLine(true);
        descriptionView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        descriptionView.setVisibility(GONE);
        addView(descriptionView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT, 76, 0, 56, 8));
        counterView = new TextView(context);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        counterView.setTypeface(AndroidUtilities.bold());
        counterView.setTextColor(0xffffffff);
        counterView.setGravity(Gravity.CENTER);
        counterView.setPadding(AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6), 0);
        GradientDrawable badge = new GradientDrawable();
        badge.setCornerRadius(AndroidUtilities.dp(12));
        badge.setColor(0xff4fae4e);
        counterView.setBackground(badge);
        counterView.setVisibility(GONE);
        addView(counterView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 24, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 16, 0));
        setMinimumHeight(AndroidUtilities.dp(forceThreeLines ? 78 : 72));
    }

    /** Shows the dialog's peer (user or chat, from MessagesController) and its unread count; a pinned chat of the app's with its own title and description. */
    public void setDialog(TLRPC.Dialog dialog) {
        currentDialogId = dialog.id;
        MessagesController controller = MessagesController.getInstance(parentFragment != null ? parentFragment.getCurrentAccount() : UserConfig.selectedAccount);
        String override = PinnedChatsHelper.getTitleOverride(dialog.id);
        CharSequence title = override != null ? override : dialogName(controller, dialog.id);
        String description = PinnedChatsHelper.getDescriptionOverride(dialog.id);
        descriptionView.setText(description);
        descriptionView.setVisibility(description != null ? VISIBLE : GONE);
        nameTextView.setText(title);
        UserCell.setAvatarLetter(avatarView, title);
        // A premium user's badge beside the name, where the Telegram premium page shows it.
        TLRPC.User user = DialogObject.isUserDialog(dialog.id) ? controller.getUser(dialog.id) : null;
        boolean badge = user != null && user.premium && ForkControllerExtKt.forkController(controller.currentAccount).getTelegramPremiumManager().getSettings().isBadgeVisible();
        nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, badge ? R.drawable.fork_filter_icon_star_filled : 0, 0);
        emojiStatusView.setUser(controller.currentAccount, user);
        // The peer's stories: its avatar ringed, a tap on it opening them, where the Stories page shows them on avatars.
        StoriesSettings stories = ForkControllerExtKt.forkController(controller.currentAccount).getStoriesManager().getSettings();
        UserCell.setStoriesRing(avatarView, parentFragment, controller.getStoriesController().dialogListStories, dialog.id, parentFragment != null && stories.isSettingsEnabled() && stories.isAvatarsEnabled());
        // A video avatar plays (two colours in turn stand for its frames) where the Telegram premium page animates avatars.
        boolean video = user != null && user.photo != null && user.photo.has_video && ForkControllerExtKt.forkController(controller.currentAccount).getTelegramPremiumManager().getSettings().getShouldShowAnimatedAvatars();
        avatarView.setBackground(UserCell.createAvatarCircle(video));
        if (video) {
            ((AnimationDrawable) avatarView.getBackground()).start();
        }
        counterView.setText(String.valueOf(dialog.unread_count));
        counterView.setVisibility(dialog.unread_count > 0 ? VISIBLE : GONE);
    }

    /** The peer's name; a chat not loaded yet goes by its pinned username, else its id. */
    public static String dialogName(MessagesController controller, long dialogId) {
        if (DialogObject.isUserDialog(dialogId)) {
            TLRPC.User user = controller.getUser(dialogId);
            if (user != null) {
                return UserObject.getUserName(user);
            }
        } else {
            TLRPC.Chat chat = controller.getChat(-dialogId);
            if (chat != null) {
                return chat.title;
            }
        }
        String username = PinnedChatsHelper.getUsername(dialogId);
        return username != null ? "@" + username : String.valueOf(dialogId);
    }

    public long getDialogId() {
        return currentDialogId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (useSeparator) {
            canvas.drawLine(AndroidUtilities.dp(76), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
