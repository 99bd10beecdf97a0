// Stand-in for the messenger core's EditTextCaption: the message input field, with a delegate told of span changes and taps on inline buttons (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.view.MotionEvent;
import android.widget.EditText;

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

    /** Taps on the text's inline buttons go to the listener (the formatting panel of the account). */
    public void setInlineButtonContext(int accountSlot, InlineButtonClickListener listener) {
        inlineButtonClickListener = listener;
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

    /** The selection becomes code (monospace). */
    public void makeSelectedCode() {
        if (getText() == null || selectionMin() == selectionMax()) {
            return;
        }
        getText().setSpan(new TextStyleSpan(new TextStyleSpan.TextStyleRun(TextStyleSpan.FLAG_STYLE_MONO)), selectionMin(), selectionMax(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spansChanged();
    }

    public boolean isSelectionQuoted() {
        return getText() != null && getText().getSpans(selectionMin(), selectionMax(), QuoteSpan.class).length > 0;
    }

    /** Quotes the selection, or takes off the quotes that it is in. */
    public void toggleSelectedQuote() {
        if (getText() == null || selectionMin() == selectionMax()) {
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

    /** A date entity over the selection: this stand-in's TL layer has none, so the text stays as it is. */
    public void makeSelectedDate() {
    }

    /** A formula entity over the selection: this stand-in's TL layer has none, so the text stays as it is. */
    public void makeSelectedFormula() {
    }

    /** Asks for a link (the given one filled in) and sets it on the selection. */
    public void makeSelectedUrl(String url, Object formattingManager) {
        int start = selectionMin();
        int end = selectionMax();
        if (getText() == null || start == end) {
            return;
        }
        EditText field = new EditText(getContext());
        field.setText(url);
        new org.telegram.ui.ActionBar.AlertDialog.Builder(getContext(), themeResourcesProvider)
                .setTitle("Link")
                .setView(field)
                .setPositiveButton("OK", (dialog, which) -> {
                    String link = field.getText().toString().trim();
                    Spannable text = getText();
                    for (URLSpanReplacement old : text.getSpans(start, end, URLSpanReplacement.class)) {
                        text.removeSpan(old);
                    }
                    if (!link.isEmpty()) {
                        text.setSpan(new URLSpanReplacement(link), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    spansChanged();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void setCaption(CharSequence caption) {
        setHint(caption);
    }
}
