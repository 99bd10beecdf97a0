// Stand-in for the messenger core's EditTextCaption: the message input field, with a delegate told of span changes and taps on inline buttons (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.QuoteSpan;
import android.widget.EditText;
import android.view.MotionEvent;

import org.telegram.ui.ActionBar.AlertDialog;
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
    private int inlineButtonAccount;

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

    /** The account whose inline buttons are edited here, and who hears taps on them. */
    public void setInlineButtonContext(int account, InlineButtonClickListener listener) {
        inlineButtonAccount = account;
        inlineButtonClickListener = listener;
    }

    public int getInlineButtonAccount() {
        return inlineButtonAccount;
    }

    private int selectionMin() {
        return Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
    }

    private int selectionMax() {
        return Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
    }

    /** Marks the selection as code: shown monospace. */
    public void makeSelectedCode() {
        if (getText() != null && selectionMax() > selectionMin()) {
            getText().setSpan(new TextStyleSpan(new TextStyleSpan.TextStyleRun(TextStyleSpan.FLAG_STYLE_MONO)), selectionMin(), selectionMax(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public boolean isSelectionQuoted() {
        return getText() != null && getText().getSpans(selectionMin(), selectionMax(), QuoteSpan.class).length > 0;
    }

    /** Quotes the selection, or takes the quote off when it is quoted. */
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
            getText().setSpan(new QuoteSpan(), selectionMin(), selectionMax(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** The core's date entity picker is not part of this stand-in: the selection stays as it is. */
    public void makeSelectedDate() {
    }

    /** The core's formula entity editor is not part of this stand-in: the selection stays as it is. */
    public void makeSelectedFormula() {
    }

    /** Asks for the link of the selection, prefilled with url, and sets it on the selected text. */
    public void makeSelectedUrl(String url, Object caller) {
        int start = selectionMin();
        int end = selectionMax();
        if (getText() == null || end <= start) {
            return;
        }
        EditText field = new EditText(getContext());
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        field.setText(url);
        new AlertDialog.Builder(getContext(), themeResourcesProvider)
                .setView(field)
                .setPositiveButton("OK", (dialog, which) -> {
                    for (URLSpanReplacement old : getText().getSpans(start, end, URLSpanReplacement.class)) {
                        getText().removeSpan(old);
                    }
                    String link = field.getText().toString().trim();
                    if (!link.isEmpty()) {
                        getText().setSpan(new URLSpanReplacement(link), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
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
