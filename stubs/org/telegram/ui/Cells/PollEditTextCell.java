// Stand-in for the messenger core's PollEditTextCell: a one-line text input row with a hint and a counter on its side (see README).
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class PollEditTextCell extends FrameLayout {

    private final EditText textView;
    public final ThemedTextView textView2;
    private TextWatcher textWatcher;
    private boolean needDivider;
    private boolean emojiButtonVisible;

    public PollEditTextCell(Context context) {
        super(context);
        setWillNotDraw(false);
        textView = new EditText(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        textView.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        textView.setBackground(null);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 21, 8, 58, 8));
        textView2 = new ThemedTextView(context);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView2.setThemedColor(Theme.key_windowBackgroundWhiteGrayText3);
        addView(textView2, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 20, 0));
    }

    public void setTextAndHint(CharSequence text, String hint, boolean divider) {
        if (textWatcher != null) {
            textView.removeTextChangedListener(textWatcher);
        }
        textView.setText(text);
        textView.setHint(hint);
        if (textWatcher != null) {
            textView.addTextChangedListener(textWatcher);
        }
        needDivider = divider;
        invalidate();
    }

    public void setEmojiButtonVisibility(boolean visible) {
        // Only the flag is stored, and no emoji button exists in this stub, while the messenger's
        // cell shows or hides an emoji button here.
        emojiButtonVisible = visible;
    }

    /** The one watcher of the text; a new one replaces the last. */
    public void setTextWatcher(TextWatcher watcher) {
        if (textWatcher != null) {
            textView.removeTextChangedListener(textWatcher);
        }
        textWatcher = watcher;
        if (watcher != null) {
            textView.addTextChangedListener(watcher);
        }
    }

    public EditText getTextView() {
        return textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needDivider) {
            canvas.drawLine(AndroidUtilities.dp(20), getHeight() - 1, getWidth(), getHeight() - 1, Theme.dividerPaint);
        }
    }

    /** The side counter, coloured by a theme key. */
    public static class ThemedTextView extends TextView {
        public ThemedTextView(Context context) {
            super(context);
        }

        public void setThemedColor(int colorKey) {
            setTextColor(Theme.getColor(colorKey));
        }
    }
}
