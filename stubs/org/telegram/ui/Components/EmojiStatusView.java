// Stand-in for the messenger core's emoji status beside a user's name: the status emoji's character, shown while the user is premium, has a status and the Telegram premium page shows statuses (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.dalsaLix.fork.extensions.ForkControllerExtKt;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.TLRPC;

public class EmojiStatusView extends TextView {

    private long documentId;

    public EmojiStatusView(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        setSingleLine(true);
        setContentDescription("Emoji status");
        setVisibility(GONE);
    }

    /** Shows the user's emoji status, its document fetched first where it is not loaded yet. */
    public void setUser(int account, TLRPC.User user) {
        boolean shown = user != null && user.premium && user.emoji_status instanceof TLRPC.TL_emojiStatus
                && ForkControllerExtKt.forkController(account).getTelegramPremiumManager().getSettings().isUserStatusVisible();
        long id = documentId = shown ? ((TLRPC.TL_emojiStatus) user.emoji_status).document_id : 0;
        TLRPC.Document document = AnimatedEmojiDrawable.findDocument(account, id);
        showEmoji(document);
        if (id != 0 && document == null) {
            AnimatedEmojiDrawable.getDocumentFetcher(account).fetchDocument(id, fetched -> AndroidUtilities.runOnUIThread(() -> {
                if (documentId == id) {
                    showEmoji(fetched);
                }
            }));
        }
    }

    /** The emoji's character (its alt); none without a document. */
    private void showEmoji(TLRPC.Document document) {
        String alt = null;
        for (int i = 0; document != null && i < document.attributes.size() && alt == null; i++) alt = document.attributes.get(i).alt;
        setText(alt);
        setVisibility(alt != null ? VISIBLE : GONE);
    }
}
