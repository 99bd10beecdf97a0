// Stand-in for the messenger core's LinkSpanDrawable: here only its LinksTextView, a TextView whose links take taps (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;

public class LinkSpanDrawable {

    /** A TextView with clickable links. */
    public static class LinksTextView extends TextView {
        public LinksTextView(Context context) {
            this(context, null);
        }

        public LinksTextView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setMovementMethod(LinkMovementMethod.getInstance());
            setHighlightColor(Theme.getColor(Theme.key_chat_messageLinkIn, resourcesProvider) & 0x33ffffff);
        }

        public void setDisablePaddingsOffset(boolean value) {
        }

        public void setDisablePaddingsOffsetY(boolean value) {
        }
    }
}
