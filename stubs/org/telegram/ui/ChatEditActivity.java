// Stand-in for the messenger core's ChatEditActivity: only its "NEW" badge helper is used here (see README).
package org.telegram.ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class ChatEditActivity {

    /** The text followed by a "NEW" badge. */
    public static CharSequence applyNewSpan(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text).append("  d");
        FilterCreateActivity.NewSpan span = new FilterCreateActivity.NewSpan(false);
        span.setText("NEW");
        builder.setSpan(span, builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
