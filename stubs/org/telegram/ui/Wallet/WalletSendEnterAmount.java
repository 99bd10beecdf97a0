/*
 * Builds the transfer form: the recipient row, an optional domain label, an address field only
 * when neither a user nor an address was given, an amount field whose text parseAmount turns into
 * nanograms and mirrors formatted in the amount view, a comment field and a send button. send()
 * takes the typed address when that field exists, else the stored one. For a user with no address
 * yet, it resolves the wallet, stores the address and calls itself again. On success it drops any
 * WalletSendSelectSender from the fragment stack and closes.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;

import java.math.BigDecimal;

/**
 * Stand-in for the amount screen of a transfer: an amount field, an optional comment and a send
 * button that hands the transfer to {@link GramWallet} and closes on success.
 */
public class WalletSendEnterAmount extends BaseFragment {

    private final TLRPC.User user;
    private String address;
    private String recipientDomain;
    private EditText recipientEdit;
    private EditText amountEdit;
    private EditText commentEdit;
    private TextView sendButton;
    private WalletRecipientView recipientView;
    private WalletTransactionAmountView amountView;

    public WalletSendEnterAmount(TLRPC.User user) {
        this.user = user;
    }

    public WalletSendEnterAmount(String address) {
        this(UserConfig.selectedAccount, address);
    }

    public WalletSendEnterAmount(int account, String address) {
        this.user = null;
        this.address = address;
        currentAccount = account;
    }

    public WalletSendEnterAmount setRecipientDomain(String domain) {
        recipientDomain = domain;
        return this;
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.WalletSendGrams));
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
        // The recipient (a user with the wallet resolved for them, or an address) in the wallet's recipient row.
        recipientView = new WalletRecipientView(context, getResourceProvider(), () -> {
            final android.os.Bundle args = new android.os.Bundle();
            args.putLong("user_id", user.id);
            presentFragment(new org.telegram.ui.ProfileActivity(args));
        }, () -> BulletinFactory.of(this).createSimpleBulletin(R.raw.info, LocaleController.getString(R.string.WalletAddressCopiedBulletin)).show());
        recipientView.setRecipient(user, address);
        if (user != null) {
            GramWallet.getInstance(currentAccount).resolveWallet(user, false, (result, error) -> recipientView.setRecipient(user, result == null ? null : result.address));
        }
        layout.addView(recipientView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 64, 16, 16, 16, 8));
        if (recipientDomain != null) {
            final TextView domain = new TextView(context);
            domain.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, getResourceProvider()));
            domain.setText(recipientDomain);
            layout.addView(domain, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 0, 16, 8));
        }
        if (user == null && address == null) {
            // Opened from the main screen with no recipient: the address is typed here.
            recipientEdit = new EditText(context);
            recipientEdit.setHint(LocaleController.getString(R.string.WalletAddressOrName));
            layout.addView(recipientEdit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 0, 16, 0));
        }
        amountEdit = new EditText(context);
        amountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountEdit.setHint("0");
        layout.addView(amountEdit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 0, 16, 0));
        // The amount as it will be sent, in grams with the diamond.
        amountView = new WalletTransactionAmountView(context);
        amountView.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        amountView.setAmount("", context.getResources().getDrawable(R.drawable.menu_gram_24).mutate());
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                final long nano = parseAmount(s.toString());
                amountView.amount.setText(nano > 0 ? GramWallet.formatGramsBalance(nano, true) : "");
            }
        });
        layout.addView(amountView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40, 16, 0, 16, 0));
        commentEdit = new EditText(context);
        layout.addView(commentEdit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 0, 16, 0));
        sendButton = new TextView(context);
        sendButton.setText(LocaleController.getString(R.string.WalletSendMoney));
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setTextColor(Color.WHITE);
        sendButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), 0xFF1E88E5));
        sendButton.setOnClickListener(v -> send());
        layout.addView(sendButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 16, 16, 16, 0));
        return fragmentView = layout;
    }

    public EditText getRecipientEdit() {
        return recipientEdit;
    }

    public EditText getAmountEdit() {
        return amountEdit;
    }

    public WalletRecipientView getRecipientView() {
        return recipientView;
    }

    public CharSequence getShownAmount() {
        return amountView.amount.getText();
    }

    public View getSendButton() {
        return sendButton;
    }

    /** Grams typed as "1.5" become nanograms; anything else is not an amount. */
    static long parseAmount(String text) {
        try {
            return new BigDecimal(text.trim().replace(',', '.')).movePointRight(9).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return -1;
        }
    }

    private void send() {
        final long amount = parseAmount(amountEdit.getText().toString());
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        final String comment = TextUtils.isEmpty(commentEdit.getText()) ? null : commentEdit.getText().toString();
        final String to = recipientEdit != null ? recipientEdit.getText().toString().trim() : address;
        if (user != null && address == null) {
            wallet.resolveWallet(user, false, (result, error) -> {
                if (result == null) {
                    BulletinFactory.of(this).showForError(LocaleController.getString(R.string.WalletRecipientUnavailable));
                    return;
                }
                address = result.address;
                send();
            });
            return;
        }
        wallet.send(user, to, amount, comment, error -> {
            if (error != null) {
                BulletinFactory.of(this).showForError(error);
            } else {
                // Back to the wallet: the recipient's screen closes too.
                for (BaseFragment fragment : new java.util.ArrayList<>(getParentLayout().getFragmentStack())) {
                    if (fragment instanceof WalletSendSelectSender) fragment.removeSelfFromStack();
                }
                finishFragment();
            }
        });
    }
}
