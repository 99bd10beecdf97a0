/*
 * Implements one numbered input cell for a single word of a mnemonic phrase, checked against the
 * word list from WalletEngine2.getMnemonicWordlist(). Typing goes through the TextWatcher, which
 * refreshes the number colour, the paste and clear buttons and the suggestion popup, then notifies
 * the host. Gaining focus clears the error and shows suggestions; losing focus hides them and
 * validates the word. The Next action accepts an exact word, completes a prefix to its first
 * match, or marks an error. The popup is placed on screen relative to the cell and follows it
 * through layout and scroll listeners, which are registered while it shows and removed when it is
 * dismissed.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class WalletWordCell extends FrameLayout {

    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Zero-based position of the word; the label shows index + 1, so index 0 reads "1.".
     */
    private final int index;

    private final TextView numberView;
    private final EditText editText;
    private final FrameLayout actionView;
    private final TextView pasteButton;
    private final ImageView overflowButton;

    private PopupWindow tooltip;
    private LinearLayout tooltipRow;
    private ImageView tooltipArrow;
    /**
     * Reused buffers for positionTooltip, which runs on every scroll and layout pass while the
     * popup is visible.
     */
    private final Rect tooltipVisibleFrame = new Rect();
    private final Rect tooltipVisibleCell = new Rect();
    private final int[] tooltipScreenLocation = new int[2];
    private final int[] tooltipWindowLocation = new int[2];
    /**
     * Last position and size handed to the popup, compared in positionTooltip so update() runs
     * only when something changed.
     */
    private int tooltipX;
    private int tooltipY;
    private int tooltipWidth;
    private int tooltipHeight;
    /**
     * Kept as fields so the same listener objects can be removed in the dismiss listener; a fresh
     * method reference would not match the registered one.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener tooltipLayoutListener = this::updateTooltipPosition;
    private final ViewTreeObserver.OnScrollChangedListener tooltipScrollListener = this::updateTooltipPosition;
    /**
     * Three slots, matching the cap of three suggestions in updateTooltip.
     */
    private TextView[] tooltipItems = new TextView[3];

    private Runnable onTextChangedListener;
    private Runnable onPasteListener;
    private Runnable onNextListener;
    private Runnable onErrorClearListener;
    /**
     * Drives the red styling; it changes only through setError, which reacts only to real
     * transitions.
     */
    private boolean error;

    public WalletWordCell(Context context, int index, boolean pasteButton, Theme.ResourcesProvider resourcesProvider) {
        super(context);

        this.index = index;
        this.resourcesProvider = resourcesProvider;

        // Must match the background that setError(false) restores, or clearing an error would
        // change the cell's look.
        setBackground(Theme.createRoundRectDrawable(dp(16), Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider), 0.5f)));
        setPadding(dp(20), 0, dp(11), 0);

        numberView = new TextView(context);
        numberView.setTextSize(15f);
        numberView.setGravity(Gravity.CENTER);
        numberView.setIncludeFontPadding(false);
        numberView.setText((index + 1) + ".");
        numberView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3, resourcesProvider));
        // Fixed 22dp label plus 8dp end margin; the edit field's 30dp start margin below leaves
        // exactly that space.
        addView(numberView, LayoutHelper.createFrame(22, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 0, 0, 8, 0));

        setClipChildren(false);

        editText = new EditText(context);
        editText.setTextSize(16f);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setBackground(null);
        editText.setPadding(0, dp(15), 0, dp(15));
        editText.setIncludeFontPadding(false);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setTypeface(Typeface.DEFAULT);
        editText.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        editText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        editText.setHint("");
        // On focus gain clearError runs before updateNumberColor so the label colour reflects the
        // cleared state.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                clearError();
                updateNumberColor();
                showTooltipIfNeeded();
            } else {
                hideTooltip();
                validate();
            }
            updateActionView();
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Text is trimmed first, so the check rejects only whitespace inside the text,
                // e.g. a pasted "one two" stays in error. Because isWordValid accepts empty text,
                // deleting everything also clears the error.
                if (error && !s.toString().trim().toLowerCase().matches(".*\\s+.*")) {
                    if (isWordValid()) {
                        clearError();
                    }
                }
                updateNumberColor();
                updateActionView();
                if (editText.hasFocus()) {
                    // Suggestions refresh only while focused, so text set on an unfocused cell
                    // does not open the popup.
                    updateTooltip(s.toString().trim().toLowerCase());
                }
                if (onTextChangedListener != null) {
                    onTextChangedListener.run();
                }
            }
        });
        // The 64dp end margin keeps the text clear of the paste button; without one, 8dp leaves
        // room for the clear icon.
        addView(editText, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER_VERTICAL, 30, 0, pasteButton ? 64 : 8, 0));

        editText.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter arrives with a KeyEvent, while the IME Next action normally has a
            // null event.
            boolean enterOnImeOpened = event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER);
            if (actionId == EditorInfo.IME_ACTION_NEXT || enterOnImeOpened) {
                // For key events only the uncancelled ACTION_UP advances, so one key press
                // triggers onNextPressed once.
                if (event == null || event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    onNextPressed();
                }
                // Returning true consumes both the down and up events so the default single-line
                // handling does not also run.
                return true;
            }
            return false;
        });

        actionView = new FrameLayout(context);
        // Shared slot for the paste and clear buttons; updateActionView shows paste only on empty
        // text and clear only on non-empty text, so at most one is visible.
        addView(actionView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));

        if (pasteButton) {
            this.pasteButton = new TextView(context);
            this.pasteButton.setTextSize(14f);
            this.pasteButton.setTypeface(AndroidUtilities.bold());
            this.pasteButton.setGravity(Gravity.CENTER);
            this.pasteButton.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4, resourcesProvider));
            this.pasteButton.setText(LocaleController.getString(R.string.WalletPaste));
            this.pasteButton.setPadding(dp(12), dp(6), dp(12), dp(6));
            this.pasteButton.setBackground(Theme.createRoundRectDrawable(dp(28), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)));
            this.pasteButton.setOnClickListener(v -> pasteFromClipboard());
            actionView.addView(this.pasteButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        } else {
            // The field is final, so both branches must assign it; null means this cell offers no
            // paste, and updateActionView checks for it.
            this.pasteButton = null;
        }

        overflowButton = new ImageView(context);
        overflowButton.setScaleType(ImageView.ScaleType.CENTER);
        overflowButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), PorterDuff.Mode.SRC_IN));
        overflowButton.setImageResource(R.drawable.ic_ab_close);
        overflowButton.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 3));
        overflowButton.setVisibility(View.GONE);
        // Not focusable, so tapping it leaves focus in the edit field and the popup state tied to
        // that focus stays intact.
        overflowButton.setFocusable(false);
        overflowButton.setOnClickListener(v -> {
            // Setting empty text runs afterTextChanged, which hides the popup and, through
            // updateActionView, this button itself.
            editText.setText("");
            editText.setSelection(0);
        });
        actionView.addView(overflowButton, LayoutHelper.createFrame(28, 28, Gravity.CENTER));

        updateNumberColor();
        updateActionView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Caps the width at 256dp and keeps the parent's mode; e.g. an exact 360dp spec becomes an
        // exact 256dp one, while 200dp stays 200dp.
        super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(dp(256), MeasureSpec.getSize(widthMeasureSpec)), MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
    }

    private void updateNumberColor() {
        // Precedence is error (red), then filled (dark), then empty (grey).
        boolean filled = !error && editText.getText().length() > 0;
        numberView.setTextColor(
            error ? Theme.getColor(Theme.key_text_RedBold, resourcesProvider) :
            filled ? Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider) :
                Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3, resourcesProvider)
        );
    }

    private void updateActionView() {
        final boolean hasText = editText.getText().length() > 0;
        // The clipboard is queried on each call, which includes every text change and focus
        // change.
        final boolean hasClipboard = hasClipboard();
        if (pasteButton != null) {
            pasteButton.setVisibility(!hasText && hasClipboard ? View.VISIBLE : View.GONE);
        }
        if (overflowButton != null) {
            overflowButton.setVisibility(
                hasText && editText.hasFocus() ? View.VISIBLE : View.GONE
            );
        }
    }

    private boolean hasClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Only the first clip item's text counts; any exception from the clipboard service is
            // treated as an empty clipboard.
            return cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null && cm.getPrimaryClip().getItemCount() > 0 && !TextUtils.isEmpty(cm.getPrimaryClip().getItemAt(0).getText());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Empty text counts as valid so a blank cell is not flagged on blur; otherwise the trimmed,
     * lower-cased text must equal a list entry exactly, found by a linear scan.
     */
    private boolean isWordValid() {
        final String textRaw = editText.getText().toString().trim().toLowerCase();
        if (textRaw.isEmpty()) {
            return true;
        }
        for (String w : WalletEngine2.getMnemonicWordlist()) {
            if (w.equals(textRaw)) {
                return true;
            }
        }
        return false;
    }

    private void validate() {
        // validate only ever raises the error; clearing happens on focus gain, valid typing or
        // setText.
        if (error) return;

        if (!isWordValid()) {
            setError(true);
        }
    }

    /**
     * An exact word is accepted as is; otherwise the text is completed to the first list word
     * starting with it. E.g. "aba" that is not itself a word becomes the first entry beginning
     * with "aba". Empty text has no match and is marked as an error, unlike the blur check.
     */
    private void onNextPressed() {
        String text = editText.getText().toString().trim().toLowerCase();
        if (!text.isEmpty() && isWordValid()) {
            clearError();
            goNext();
        } else {
            String firstHint = firstMatch(text);
            if (firstHint != null) {
                // This setText runs the TextWatcher, which may reopen the popup with longer words
                // sharing the prefix; goNext then hides it.
                editText.setText(firstHint);
                editText.setSelection(firstHint.length());
                clearError();
                goNext();
            } else {
                setError(true);
            }
        }
    }

    /**
     * Returns the first prefix match in list order, which is also the first suggestion
     * updateTooltip would show; null for empty input or no match.
     */
    private String firstMatch(String query) {
        if (query.isEmpty()) return null;
        for (String w : WalletEngine2.getMnemonicWordlist()) {
            if (w.startsWith(query)) return w;
        }
        return null;
    }

    private void goNext() {
        hideTooltip();
        if (onNextListener != null) {
            // Posted instead of run directly, so the host's listener runs after the current
            // editor-action or click callback has returned.
            editText.post(onNextListener);
        }
    }

    public void setError(boolean error) {
        // Acting only on changes means the shake plays once per transition into error. The
        // listener below runs on both transitions, not just on clearing.
        if (this.error != error) {
            this.error = error;
            if (error) {
                setBackground(Theme.createRoundRectDrawable(dp(16), Theme.multAlpha(Theme.getColor(Theme.key_fill_RedNormal, resourcesProvider), 0.24f)));
                // In the error branch the label is set red directly, while the other branch
                // recomputes it through updateNumberColor.
                numberView.setTextColor(Theme.getColor(Theme.key_text_RedBold, resourcesProvider));
                editText.setTextColor(Theme.getColor(Theme.key_text_RedBold, resourcesProvider));
                if (overflowButton != null) {
                    overflowButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_text_RedBold, resourcesProvider), PorterDuff.Mode.SRC_IN));
                }
                AndroidUtilities.shakeViewSpring(this);
            } else {
                setBackground(Theme.createRoundRectDrawable(dp(16), Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider), 0.5f)));
                editText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
                if (overflowButton != null) {
                    overflowButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), PorterDuff.Mode.SRC_IN));
                }
                updateNumberColor();
                // After clearing, the clear-button tint and visibility are refreshed so they match
                // the current text and focus.
                updateActionView();
            }
            if (onErrorClearListener != null) {
                onErrorClearListener.run();
            }
        }
    }

    private void clearError() {
        setError(false);
    }

    /**
     * Used on focus gain, when the TextWatcher has not fired, so existing text still gets its
     * suggestions.
     */
    private void showTooltipIfNeeded() {
        String text = editText.getText().toString().trim().toLowerCase();
        if (text.isEmpty()) {
            hideTooltip();
        } else {
            updateTooltip(text);
        }
    }

    /**
     * Collects up to three list words that start with the text but are not equal to it, in list
     * order; e.g. "ab" yields the first three entries beginning with "ab". With none, the popup is
     * hidden.
     */
    private void updateTooltip(String text) {
        if (!editText.hasFocus() || TextUtils.isEmpty(text) || text.length() < 1 || WalletEngine2.getMnemonicWordlist().length == 0) {
            hideTooltip();
            return;
        }
        ArrayList<String> hints = new ArrayList<>();
        for (String w : WalletEngine2.getMnemonicWordlist()) {
            if (w.startsWith(text) && !w.equals(text)) {
                hints.add(w);
                if (hints.size() >= 3) break;
            }
        }
        if (hints.isEmpty()) {
            hideTooltip();
            return;
        }

        Context context = getContext();
        // Built lazily once and reused; the content is the arrow followed by the row, and
        // positionTooltip swaps the arrow's place when the popup flips above the cell.
        if (tooltip == null) {
            tooltip = new PopupWindow(context);
            tooltip.setOutsideTouchable(false);
            tooltip.setFocusable(false);
            // Not focusable and INPUT_METHOD_NEEDED, so the keyboard stays up and the edit field
            // keeps focus while suggestions show.
            tooltip.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            tooltip.setBackgroundDrawable(null);
            tooltip.setElevation(dp(8));

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setClipToPadding(false);

            tooltipArrow = new ImageView(context);
            tooltipArrow.setScaleType(ImageView.ScaleType.FIT_XY);
            tooltipArrow.setColorFilter(new PorterDuffColorFilter(0xCC000000, PorterDuff.Mode.SRC_IN));
            tooltipArrow.setImageResource(R.drawable.wallet_tooltip_arrow);
            content.addView(tooltipArrow, LayoutHelper.createLinear(18, 9, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0));

            tooltipRow = new LinearLayout(context);
            tooltipRow.setOrientation(LinearLayout.HORIZONTAL);
            tooltipRow.setGravity(Gravity.CENTER_VERTICAL);
            tooltipRow.setPadding(dp(3), dp(3), dp(3), dp(3));
            tooltipRow.setClipToPadding(false);
            GradientDrawable tooltipBackground = new GradientDrawable();
            tooltipBackground.setColor(0xCC000000);
            tooltipBackground.setCornerRadius(dp(8));
            tooltipRow.setBackground(tooltipBackground);

            for (int i = 0; i < 3; i++) {
                // Each click handler reads its slot's current text at click time, since the same
                // three views are refilled on every text change.
                final int index = i;
                TextView item = new TextView(context);
                item.setTextSize(14f);
                item.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
                item.setGravity(Gravity.CENTER);
                item.setIncludeFontPadding(false);
                item.setSingleLine(true);
                item.setEllipsize(TextUtils.TruncateAt.END);
                item.setMaxWidth(dp(140));
                item.setPadding(dp(14), dp(9), dp(14), dp(9));
                item.setVisibility(View.GONE);
                item.setOnClickListener(v -> {
                    TextView tv = tooltipItems[index];
                    if (tv != null && !TextUtils.isEmpty(tv.getText())) {
                        String selected = tooltipItems[index].getText().toString();
                        editText.setText(selected);
                        editText.setSelection(selected.length());
                        hideTooltip();
                        goNext();
                    }
                });
                tooltipItems[i] = item;
                tooltipRow.addView(item, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, i == 0 ? 0 : 12, 0, 0, 0));
            }
            content.addView(tooltipRow, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            tooltip.setContentView(content);
            tooltip.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            tooltip.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Runs on every dismissal path, undoing the listener registration done when the popup
            // is first shown in positionTooltip.
            tooltip.setOnDismissListener(() -> {
                getViewTreeObserver().removeOnGlobalLayoutListener(tooltipLayoutListener);
                getViewTreeObserver().removeOnScrollChangedListener(tooltipScrollListener);
            });
        }

        for (int i = 0; i < 3; i++) {
            TextView item = tooltipItems[i];
            if (i < hints.size()) {
                String word = hints.get(i);
                SpannableString span = new SpannableString(word);
                // The typed prefix is dimmed and the rest is bright; e.g. text "ab" on "about"
                // colours 0..2 grey and 2..5 white.
                int matchLen = Math.min(text.length(), word.length());
                span.setSpan(new ForegroundColorSpan(0xFFBABABA), 0, matchLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(0xFFFFFFFF), matchLen, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.setText(span);
                // The first suggestion is highlighted; when the typed text is not itself a word,
                // it is the word onNextPressed would pick.
                item.setBackground(i == 0 ? Theme.createRoundRectDrawable(dp(5), 0x1affffff) : null);
                item.setVisibility(View.VISIBLE);
            } else {
                item.setText("");
                item.setBackground(null);
                item.setVisibility(View.GONE);
            }
        }

        positionTooltip();
    }

    /**
     * Target of the layout and scroll listeners; it does nothing once the popup is hidden.
     */
    private void updateTooltipPosition() {
        if (tooltip != null && tooltip.isShowing()) {
            positionTooltip();
        }
    }

    private void positionTooltip() {
        getWindowVisibleDisplayFrame(tooltipVisibleFrame);
        getLocationOnScreen(tooltipScreenLocation);
        getLocationInWindow(tooltipWindowLocation);
        // False when no part of the cell is visible, e.g. scrolled fully out of its parent.
        if (!getLocalVisibleRect(tooltipVisibleCell)) {
            hideTooltip();
            return;
        }
        // Moves the visible part from local to screen coordinates so it can be compared with the
        // display frame.
        tooltipVisibleCell.offset(tooltipScreenLocation[0], tooltipScreenLocation[1]);
        if (!Rect.intersects(tooltipVisibleCell, tooltipVisibleFrame)) {
            hideTooltip();
            return;
        }

        LinearLayout content = (LinearLayout) tooltip.getContentView();
        // Width is limited to 260dp or the frame width, whichever is smaller; height is
        // unconstrained, so the measured size drives the fit checks below.
        content.measure(
            MeasureSpec.makeMeasureSpec(Math.min(dp(260), tooltipVisibleFrame.width()), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int gap = dp(9);
        // Show above the cell when there is no room below; give up if it fits neither way.
        boolean top = tooltipScreenLocation[1] + getHeight() + gap + height > tooltipVisibleFrame.bottom;
        // E.g. a cell at screen y 1500, 52 high, in a frame ending at 1600 does not fit below a
        // 60-high popup, so it goes above if 1500 - gap - 60 stays inside the frame.
        if (top && tooltipScreenLocation[1] - gap - height < tooltipVisibleFrame.top) {
            hideTooltip();
            return;
        }
        // The arrow sits first, unrotated, when the popup is below the cell, and last, turned 180
        // degrees, when above; it is moved only when the side changes.
        if (content.indexOfChild(tooltipArrow) != (top ? 1 : 0)) {
            content.removeView(tooltipArrow);
            content.addView(tooltipArrow, top ? 1 : 0);
            tooltipArrow.setRotation(top ? 180f : 0f);
        }
        // Centres the popup over the cell, then clamps it into the frame; e.g. a cell at x 100,
        // 600 wide, with a 300-wide popup gives 250, and a frame right edge of 500 pulls it to
        // 200.
        int x = Math.max(
            tooltipVisibleFrame.left,
            Math.min(tooltipScreenLocation[0] + (getWidth() - width) / 2, tooltipVisibleFrame.right - width)
        );
        int y = top ? tooltipScreenLocation[1] - gap - height : tooltipScreenLocation[1] + getHeight() + gap;
        // The position is worked out in screen coordinates and then shifted by the difference
        // between the cell's window and screen locations.
        x = x + tooltipWindowLocation[0] - tooltipScreenLocation[0];
        y = y + tooltipWindowLocation[1] - tooltipScreenLocation[1];
        // The first show fixes the size and registers the follow listeners; later calls only call
        // update() when position or size changed.
        if (!tooltip.isShowing()) {
            tooltip.setWidth(width);
            tooltip.setHeight(height);
            tooltip.showAtLocation(this, Gravity.TOP | Gravity.LEFT, x, y);
            getViewTreeObserver().addOnGlobalLayoutListener(tooltipLayoutListener);
            getViewTreeObserver().addOnScrollChangedListener(tooltipScrollListener);
        } else if (tooltipX != x || tooltipY != y || tooltipWidth != width || tooltipHeight != height) {
            tooltip.update(x, y, width, height);
        }
        tooltipX = x;
        tooltipY = y;
        tooltipWidth = width;
        tooltipHeight = height;
    }

    /**
     * Dismissing fires the dismiss listener, which removes the layout and scroll listeners.
     */
    private void hideTooltip() {
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
    }

    /**
     * The whole first clip item is pasted, trimmed, into this cell; the TextWatcher runs during
     * setText, so onTextChangedListener fires before onPasteListener. Any exception from the
     * clipboard is ignored.
     */
    private void pasteFromClipboard() {
        try {
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null && cm.getPrimaryClip().getItemCount() > 0) {
                CharSequence text = cm.getPrimaryClip().getItemAt(0).getText();
                if (text != null) {
                    editText.setText(text.toString().trim());
                    editText.setSelection(editText.getText().length());
                    if (onPasteListener != null) {
                        onPasteListener.run();
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Trimmed but not lower-cased, unlike the text used for validation.
     */
    public String getWord() {
        return editText.getText().toString().trim();
    }

    /**
     * The text must be non-null, since its length sets the cursor. The TextWatcher runs first, so
     * any popup it opens is hidden again at the end.
     */
    public void setText(String text) {
        editText.setText(text);
        editText.setSelection(text.length());
        clearError();
        updateNumberColor();
        updateActionView();
        hideTooltip();
    }

    public boolean hasError() {
        return error;
    }

    public void setOnErrorClearListener(Runnable listener) {
        this.onErrorClearListener = listener;
    }

    /**
     * True for whitespace-only text as well, because getWord trims.
     */
    public boolean isEmpty() {
        return getWord().isEmpty();
    }

    public void setOnTextChangedListener(Runnable listener) {
        this.onTextChangedListener = listener;
    }

    public void setOnPasteListener(Runnable listener) {
        this.onPasteListener = listener;
    }

    public void setOnNextListener(Runnable listener) {
        this.onNextListener = listener;
    }

    /**
     * Triggers the focus listener, which clears any error and may show suggestions.
     */
    public void requestFieldFocus() {
        editText.requestFocus();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismisses the popup so it does not outlive the cell.
        hideTooltip();
    }

}
