/*
 * Lays out a scrolling column of an info line, 24 word cells and a Continue button. Continue reads
 * every cell, marks empty, flagged or unlisted words in red, and asks the account's wallet to open
 * the phrase only when none is marked. Any error, whether local or from the wallet, shows one
 * bulletin and keeps the screen open, while success closes it.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Stand-in for the wallet import screen: the 24 secret words, one {@link WalletWordCell} each
 * (checked against the word list as typed), and Continue, which opens the wallet of the phrase.
 */
public class WalletImportFragment extends BaseFragment {

    private final WalletWordCell[] cells = new WalletWordCell[WalletEngine2.MNEMONIC_WORDS];
    private TextView continueButton;

    /** The address split into two equal lines. */
    public static CharSequence formatAddressTwoLines(String address) {
        if (address == null || address.length() < 2) return address;
        // For odd lengths the first line takes the extra character: five characters split three
        // and two.
        final int half = (address.length() + 1) / 2;
        return address.substring(0, half) + "\n" + address.substring(half);
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.WalletImport));
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
        final TextView info = new TextView(context);
        info.setText(LocaleController.getString(R.string.WalletImportInfo));
        info.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, getResourceProvider()));
        layout.addView(info, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 16, 16, 8));
        for (int i = 0; i < cells.length; i++) {
            final int index = i;
            cells[i] = new WalletWordCell(context, i, i == 0, getResourceProvider());
            // Next moves to the following word; a phrase pasted into one cell fills the cells from there.
            cells[i].setOnNextListener(() -> {
                if (index + 1 < cells.length) cells[index + 1].requestFieldFocus();
            });
            cells[i].setOnPasteListener(() -> spread(index));
            layout.addView(cells[i], LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 16, 4, 16, 4));
        }
        continueButton = new TextView(context);
        continueButton.setText(LocaleController.getString(R.string.WalletContinue));
        continueButton.setGravity(Gravity.CENTER);
        continueButton.setTextColor(Color.WHITE);
        continueButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), 0xFF1E88E5));
        continueButton.setOnClickListener(v -> submit());
        layout.addView(continueButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 16, 16, 16, 16));
        final ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        return fragmentView = scroll;
    }

    public WalletWordCell getWordCell(int index) {
        return cells[index];
    }

    public View getContinueButton() {
        return continueButton;
    }

    private void spread(int from) {
        final String[] words = cells[from].getWord().split("\\s+");
        final int last = cells.length - 1;
        // Words past the last cell stay in it, so that a phrase too long is refused, not cut.
        for (int i = 0; i < words.length && from + i <= last; i++) {
            cells[from + i].setText(from + i < last ? words[i] : TextUtils.join(" ", java.util.Arrays.copyOfRange(words, i, words.length)));
        }
    }

    private void submit() {
        final String[] words = new String[cells.length];
        final java.util.List<String> list = java.util.Arrays.asList(WalletEngine2.getMnemonicWordlist());
        boolean marked = false;
        for (int i = 0; i < cells.length; i++) {
            words[i] = cells[i].getWord();
            // An empty word or one the cell marked as not in the list is shown in red.
            if (TextUtils.isEmpty(words[i]) || cells[i].hasError() || !list.contains(words[i].toLowerCase())) {
                cells[i].setError(true);
                marked = true;
            }
        }
        final String error = marked ? "MNEMONIC_WORD_INVALID" : GramWallet.getInstance(currentAccount).createFromWords(words);
        if (error != null) {
            BulletinFactory.of(this).createErrorBulletin(LocaleController.getString(R.string.WalletImportWordsInvalid)).show();
            return;
        }
        finishFragment();
    }
}
