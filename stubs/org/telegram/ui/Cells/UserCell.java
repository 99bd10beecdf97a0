// Stand-in for the messenger core's UserCell: a user, chat or chat-type row with an avatar, a name and a status line (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.StoryViewer;

import java.util.ArrayList;

public class UserCell extends FrameLayout {

    private final TextView avatarView;
    private final TextView nameTextView;
    private final TextView statusTextView;
    private final int padding;
    private boolean needDivider;
    private boolean selfAsSavedMessages;

    public UserCell(Context context, int padding, int checkbox, boolean admin) {
        this(context, padding, checkbox, admin, null);
    }

    public UserCell(Context context, int padding, int checkbox, boolean admin, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.padding = padding;
        setWillNotDraw(false);
        avatarView = createAvatarView(context);
        addView(avatarView, LayoutHelper.createFrame(46, 46, Gravity.CENTER_VERTICAL | Gravity.LEFT, 7 + padding, 0, 0, 0));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        nameTextView = new TextView(context);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nameTextView.setSingleLine(true);
        nameTextView.setTypeface(AndroidUtilities.bold());
        nameTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        texts.addView(nameTextView);
        statusTextView = new TextView(context);
        statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusTextView.setSingleLine(true);
        statusTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        texts.addView(statusTextView);
        addView(texts, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 68 + padding, 0, 28, 0));
        setMinimumHeight(AndroidUtilities.dp(58));
    }

    /** Shows the signed-in user as "Saved Messages". */
    public void setSelfAsSavedMessages(boolean value) {
        selfAsSavedMessages = value;
    }

    /** A touch ripple over the row. */
    public void setRippleForeground() {
        setForeground(Theme.getSelectorDrawable(false));
    }

    /** object is a TLRPC.User, a TLRPC.Chat or a chat-type key (String); name and status override what it gives. */
    public void setData(Object object, CharSequence name, CharSequence status, int resId, boolean divider) {
        CharSequence title = name;
        if (title == null) {
            if (object instanceof TLRPC.User) {
                TLRPC.User user = (TLRPC.User) object;
                title = selfAsSavedMessages && user.id == UserConfig.getInstance(UserConfig.selectedAccount).getClientUserId()
                        ? "Saved Messages" : UserObject.getUserName(user);
            } else if (object instanceof TLRPC.Chat) {
                title = ((TLRPC.Chat) object).title;
            } else if (object != null) {
                title = object.toString();
            }
        }
        nameTextView.setText(title);
        statusTextView.setText(status);
        statusTextView.setVisibility(status == null ? GONE : VISIBLE);
        setAvatarLetter(avatarView, title);
        needDivider = divider;
        invalidate();
    }

    public static TextView createAvatarView(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        view.setTextColor(0xffffffff);
        view.setTypeface(AndroidUtilities.bold());
        view.setBackground(createAvatarCircle(false));
        return view;
    }

    /** Rings the avatar of a peer that has stories where they are [shown], a tap on it opening them in the fragment's StoryViewer; else no ring and no tap. */
    public static void setStoriesRing(TextView avatar, BaseFragment fragment, ArrayList<TL_stories.PeerStories> peers, long dialogId, boolean shown) {
        int at = -1;
        for (int i = 0; i < peers.size(); i++) {
            if (DialogObject.getPeerDialogId(peers.get(i).peer) == dialogId) {
                at = i;
            }
        }
        boolean ring = shown && at >= 0;
        GradientDrawable ringDrawable = new GradientDrawable();
        ringDrawable.setShape(GradientDrawable.OVAL);
        ringDrawable.setStroke(AndroidUtilities.dp(3), 0xff3fa9f5);
        avatar.setForeground(ring ? ringDrawable : null);
        avatar.setContentDescription(ring ? "Stories" : null);
        int index = at;
        avatar.setOnClickListener(ring ? v -> fragment.presentFragment(new StoryViewer(peers, index)) : null);
        avatar.setClickable(ring);
    }

    /** The avatar's circle; a video avatar's shows two colours in turn for its frames. */
    static Drawable createAvatarCircle(boolean video) {
        AnimationDrawable frames = new AnimationDrawable();
        for (int color : video ? new int[]{0xff5a8fbb, 0xffe08a3c} : new int[]{0xff5a8fbb}) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            frames.addFrame(circle, 500);
        }
        return video ? frames : frames.getFrame(0);
    }

    public static void setAvatarLetter(TextView view, CharSequence title) {
        view.setText(title == null || title.length() == 0 ? "" : String.valueOf(title.charAt(0)).toUpperCase());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(68 + padding), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
