// Stand-in for the messenger core's SecretVoicePlayer: the dialog that plays a view-once voice or round message once; playback is not rebuilt, so it shows the message and closes (see README).
package org.telegram.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Cells.ChatMessageCell;

public class SecretVoicePlayer extends Dialog {

    private final TextView textView;

    public SecretVoicePlayer(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24));
        textView.setText("View-once message");
        textView.setOnClickListener(v -> dismiss());
        setContentView(textView);
    }

    /** The message cell to play; the other two are the cell's on-screen copy and its close action. */
    public void setCell(ChatMessageCell cell, Object renderedCell, Runnable onClose) {
        if (cell != null && cell.getMessageObject() != null && cell.getMessageObject().messageText != null) {
            textView.setText(cell.getMessageObject().messageText);
        }
        if (onClose != null) {
            setOnDismissListener(d -> onClose.run());
        }
    }

    public boolean isShown() {
        return isShowing();
    }
}
