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

    /** The account whose message the field composes, and who hears taps on its inline buttons. */
    public void setInlineButtonContext(int account, InlineButtonClickListener listener) {
        setInlineButtonClickListener(listener);
    }

    private int selectionMin() {
        return Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
    }

    private int selectionMax() {
        return Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
    }

    private void spansChanged() {
        if (delegate != null) {
            delegate.onSpansChanged();
        }
    }

    /** Marks the selection as code, in the monospace style. */
    public void makeSelectedCode() {
        if (getText() == null || selectionMax() <= selectionMin()) {
            return;
        }
        TextStyleSpan.TextStyleRun run = new TextStyleSpan.TextStyleRun();
        run.flags = TextStyleSpan.FLAG_STYLE_MONO;
        org.telegram.messenger.MediaDataController.addStyleToText(new TextStyleSpan(run), selectionMin(), selectionMax(), getText(), true);
        spansChanged();
    }

    /** Whether a quote covers part of the selection. */
    public boolean isSelectionQuoted() {
        return getText() != null && getText().getSpans(selectionMin(), selectionMax(), QuoteSpan.class).length > 0;
    }

    /** Quotes the selection, or takes the quote off a quoted one. */
    public void toggleSelectedQuote() {
        if (getText() == null || selectionMax() <= selectionMin()) {
            return;
        }
        QuoteSpan[] quotes = getText().getSpans(selectionMin(), selectionMax(), QuoteSpan.class);
        if (quotes.length > 0) {
            for (QuoteSpan quote : quotes) {
                getText().removeSpan(quote);
            }
        } else {
            QuoteSpan.putQuote(getText(), selectionMin(), selectionMax(), false);
        }
        spansChanged();
    }

    /** Date entities are not composed here: the messenger stand-in sends plain text for them. */
    public void makeSelectedDate() {
    }

    /** Formula entities are not composed here: the messenger stand-in sends plain text for them. */
    public void makeSelectedFormula() {
    }

    /** Asks for the selection's link, prefilled with url, and puts it on the selection. */
    public void makeSelectedUrl(String url, Object formattingManager) {
        if (getText() == null || selectionMax() <= selectionMin()) {
            return;
        }
        int start = selectionMin();
        int end = selectionMax();
        android.widget.EditText field = new android.widget.EditText(getContext());
        field.setText(url);
        new org.telegram.ui.ActionBar.AlertDialog.Builder(getContext(), themeResourcesProvider)
                .setTitle("Link")
                .setView(field)
                .setPositiveButton("OK", (dialog, which) -> {
                    String link = field.getText().toString().trim();
                    for (URLSpanReplacement old : getText().getSpans(start, end, URLSpanReplacement.class)) {
                        getText().removeSpan(old);
                    }
                    if (!link.isEmpty()) {
                        getText().setSpan(new URLSpanReplacement(link), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    spansChanged();
                })
                .setNegativeButton("Cancel", null)
                .show();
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
