// Stand-in for the messenger core's EditTextBoldCursor: an EditText with a themed cursor and hint colours (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.EditText;

import org.telegram.ui.ActionBar.Theme;

public class EditTextBoldCursor extends EditText {

    public Theme.ResourcesProvider themeResourcesProvider;
    private boolean clipToPadding = true;

    /** Whether the text and cursor are clipped to the padding (drawing is left to EditText here). */
    public void setClipToPadding(boolean clip) {
        clipToPadding = clip;
    }

    public EditTextBoldCursor(Context context) {
        super(context);
        setBackground(null);
    }

    /** Whether the cursor shows (a list being dragged over the field hides it). */
    public void setAllowDrawCursor(boolean allow) {
        setCursorVisible(allow);
    }

    public void setCursorColor(int color) {
        if (getTextCursorDrawable() != null) {
            getTextCursorDrawable().setTint(color);
        }
    }

    public void setCursorSize(int size) {
    }

    public void setCursorWidth(float width) {
    }

    public void setHintColor(int color) {
        setHintTextColor(color);
    }

    /** The window's decor view, for the text selection popups. */
    public void setWindowView(android.view.View view) {
    }

    public void setLineColors(int color, int activeColor, int errorColor) {
    }
}
