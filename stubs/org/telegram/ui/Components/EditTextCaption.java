// Stand-in for the messenger core's EditTextCaption: the message input field, with a delegate told of span changes and taps on inline buttons (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.text.Spanned;
import android.view.MotionEvent;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.iv.RichInlineButtonSpan;

public class EditTextCaption extends EditTextBoldCursor {

    public interface EditTextCaptionDelegate {
        void onSpansChanged();
    }

    /** A tap or long press on an inline button span in the text. */
    public interface InlineButtonClickListener {
        void onClick(EditTextCaption widget, RichInlineButtonSpan span, boolean longClick);
    }

    private EditTextCaptionDelegate delegate;
    private InlineButtonClickListener inlineButtonClickListener;

    public EditTextCaption(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        themeResourcesProvider = resourcesProvider;
        setOnLongClickListener(v -> dispatchInlineButton(getSelectionStart(), true));
    }

    /** The text between the selection's ends (TextView keeps its own form hidden). */
    public String getSelectedText() {
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        return getText() == null ? "" : getText().subSequence(start, end).toString();
    }

    public void setDelegate(EditTextCaptionDelegate delegate) {
        this.delegate = delegate;
    }

    public EditTextCaptionDelegate getDelegate() {
        return delegate;
    }

    public void setInlineButtonClickListener(InlineButtonClickListener listener) {
        inlineButtonClickListener = listener;
    }

    private boolean dispatchInlineButton(int offset, boolean longClick) {
        if (inlineButtonClickListener == null || !(getText() instanceof Spanned) || offset < 0) {
            return false;
        }
        RichInlineButtonSpan[] spans = getText().getSpans(offset, offset, RichInlineButtonSpan.class);
        if (spans.length == 0) {
            return false;
        }
        inlineButtonClickListener.onClick(this, spans[0], longClick);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            if (dispatchInlineButton(offset, false)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setCaption(CharSequence caption) {
        setHint(caption);
    }
}
