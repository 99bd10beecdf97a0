// Stand-in for the messenger core's ProfileSearchCell: a search result row for a user or chat, with an avatar, a name and a second line (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class ProfileSearchCell extends FrameLayout {

    private final TextView avatarView;
    private final TextView nameTextView;
    private final TextView subTextView;
    public boolean useSeparator;

    public ProfileSearchCell(Context context) {
        this(context, null);
    }

    public ProfileSearchCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setWillNotDraw(false);
        avatarView = UserCell.createAvatarView(context);
        addView(avatarView, LayoutHelper.createFrame(46, 46, Gravity.CENTER_VERTICAL | Gravity.LEFT, 10, 0, 0, 0));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        nameTextView = new TextView(context);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nameTextView.setSingleLine(true);
        nameTextView.setTypeface(AndroidUtilities.bold());
        nameTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        texts.addView(nameTextView);
        subTextView = new TextView(context);
        subTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        subTextView.setSingleLine(true);
        subTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        texts.addView(subTextView);
        addView(texts, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 68, 0, 16, 0));
        setMinimumHeight(AndroidUtilities.dp(60));
    }

    /** object is a TLRPC.User or TLRPC.Chat; name and subLabel override what it gives. */
    public void setData(Object object, Object encryptedChat, CharSequence name, CharSequence subLabel, boolean needCount, boolean savedMessages) {
        // encryptedChat, needCount and savedMessages are ignored in this stub, so the title falls
        // back only to the user's name or chat title; the messenger's cell shows a saved-messages
        // title and secret-chat marks for these.
        CharSequence title = name;
        if (title == null) {
            if (object instanceof TLRPC.User) {
                title = UserObject.getUserName((TLRPC.User) object);
            } else if (object instanceof TLRPC.Chat) {
                title = ((TLRPC.Chat) object).title;
            }
        }
        CharSequence sub = subLabel;
        if (sub == null && object instanceof TLRPC.User) {
            String username = UserObject.getPublicUsername((TLRPC.User) object);
            sub = username == null ? null : "@" + username;
        }
        nameTextView.setText(title);
        subTextView.setText(sub);
        subTextView.setVisibility(sub == null ? GONE : VISIBLE);
        UserCell.setAvatarLetter(avatarView, title);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (useSeparator) {
            canvas.drawLine(AndroidUtilities.dp(68), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }
}
