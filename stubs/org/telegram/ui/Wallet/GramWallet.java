package org.telegram.ui.Wallet;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Stand-in for the wallet engine (the chain and its server can't be had here).
 * The account's wallet (its address and balance) is the messenger server's, which the own
 * profile's card shows too; a wallet created or imported here replaces it there. Keeps the
 * transactions made here, the collectibles and connected-app sessions. A send goes through the
 * server, which takes the amount and fee off the balance; it records an outgoing transaction and
 * posts walletUpdate, so the screens show the change.
 */
public class GramWallet {

    public static final long NANO = 1_000_000_000L;
    public static final long FEE = 5_000_000L;

    private static final GramWallet[] instances = new GramWallet[UserConfig.MAX_ACCOUNT_COUNT];

    public static GramWallet getInstance(int account) {
        synchronized (instances) {
            if (instances[account] == null) instances[account] = new GramWallet(account);
            return instances[account];
        }
    }

    public static class PreviousWallet {
        public String address;
        public long balance;
        public boolean loading;
    }

    public static class CollectiblesList {
        public final ArrayList<TL_wallet.nftItem> collectibles = new ArrayList<>();
        final ArrayList<String> sending = new ArrayList<>();

        public boolean isSending(String key) {
            return sending.contains(key);
        }
    }

    public static class ResolvedWallet {
        public String address;
    }

    /** The connected apps, loaded from the messenger server when first asked for. */
    public class TonConnect {
        public final ArrayList<TL_wallet.tonConnectSession> sessions = new ArrayList<>();
        private boolean loading, loaded;

        public boolean isLoadingSessions() {
            if (!loaded && !loading) {
                loading = true;
                ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_wallet.getTonConnectSessions(), AndroidUtilities::runOnUIThread, (response, error) -> {
                    loading = false;
                    loaded = error == null;
                    if (response != null) {
                        sessions.clear();
                        sessions.addAll(response.sessions);
                    }
                    notifyUpdate();
                });
            }
            return loading;
        }

        public void disconnectSession(TL_wallet.tonConnectSession session, Utilities.Callback<String> done) {
            final TL_wallet.disconnectTonConnectSession req = new TL_wallet.disconnectTonConnectSession();
            req.id = session.id;
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> {
                if (error == null) {
                    sessions.remove(session);
                    notifyUpdate();
                }
                if (done != null) done.run(error == null ? null : error.text);
            });
        }
    }

    public final int currentAccount;
    /** Non-null once the wallet is loaded from the server. */
    public Object state;
    public String address;
    public long balance;
    public final ArrayList<PreviousWallet> previousWallets = new ArrayList<>();
    public final ArrayList<TL_wallet.walletTransaction> transactions = new ArrayList<>();
    public final CollectiblesList collectibles = new CollectiblesList();
    public final TonConnect tonConnect = new TonConnect();

    private GramWallet(int account) {
        currentAccount = account;
    }

    public String getAddress() {
        return address;
    }

    /** Loads the account's wallet from the server. */
    public void load() {
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_wallet.getWallet(), AndroidUtilities::runOnUIThread, (card, error) -> setCard(card));
    }

    /** The server's wallet, here and on the own profile's card. */
    private void setCard(TL_wallet.card card) {
        if (card == null) return;
        if (!TextUtils.equals(address, card.address)) transactions.clear();
        state = card;
        address = card.address;
        balance = card.balance;
        final TLRPC.UserFull full = MessagesController.getInstance(currentAccount).getUserFull(UserConfig.getInstance(currentAccount).getClientUserId());
        if (full != null) {
            full.wallet_card = address == null ? null : card;
            MessagesStorage.getInstance(currentAccount).updateUserInfo(full, false);
        }
        notifyUpdate();
    }

    /** Opens the wallet of a phrase (a new one or one typed in) as the account's; null, or the phrase's error. */
    public String createFromWords(String[] words) {
        final String error = WalletEngine2.checkMnemonic(words);
        if (error == null) {
            final TL_wallet.setWallet req = new TL_wallet.setWallet();
            req.address = WalletEngine2.addressFromMnemonic(words);
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (card, err) -> setCard(card));
        }
        return error;
    }

    public static void ensureLocalWalletBalances(int account, Runnable done) {
        final GramWallet wallet = getInstance(account);
        if (wallet.state == null) wallet.load();
        final WaitForBalances wait = new WaitForBalances(NotificationCenter.getInstance(account), done, wallet);
        NotificationCenter.getInstance(account).addObserver(wait, NotificationCenter.walletUpdate);
        wait.check();
    }

    /** Sends grams: checks the balance, the server takes amount and fee, records the transaction. */
    public void send(TLRPC.User user, String recipient, long amount, String comment, Utilities.Callback<String> done) {
        String error = null;
        if (address == null) error = "WALLET_NOT_FOUND";
        else if (!WalletEngine2.isValidRecipientAddress(recipient)) error = "ADDRESS_INVALID";
        else if (amount <= 0) error = "AMOUNT_INVALID";
        else if (amount + FEE > balance) error = "BALANCE_TOO_LOW";
        if (error != null) {
            if (done != null) done.run(error);
            return;
        }
        final TL_wallet.sendGrams req = new TL_wallet.sendGrams();
        req.to_address = recipient;
        req.amount = amount;
        req.fee = FEE;
        req.comment = comment;
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (card, err) -> {
            if (card != null) {
                transactions.add(0, transaction(user, recipient, amount, comment));
                setCard(card);
            }
            if (done != null) done.run(err == null ? null : err.text);
        });
    }

    private TL_wallet.walletTransaction transaction(TLRPC.User user, String recipient, long amount, String comment) {
        final TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
        tx.out = true;
        tx.amount = amount;
        tx.fee = FEE;
        tx.comment = comment;
        tx.date = (int) (System.currentTimeMillis() / 1000);
        tx.hash = Long.toHexString(Double.doubleToLongBits(Math.random()));
        tx.msg_hash = tx.hash;
        final TL_wallet.WalletTransactionPeer peer = user != null ? new TL_wallet.walletTransactionPeerUser() : new TL_wallet.WalletTransactionPeer();
        if (user != null) peer.user_id = user.id;
        peer.address = recipient;
        tx.peer = peer;
        return tx;
    }

    public Runnable emulateSendNFT(String recipient, TL_wallet.nftItem collectible, Utilities.Callback2<TL_wallet.walletTransaction, String> done) {
        final boolean[] canceled = new boolean[1];
        AndroidUtilities.runOnUIThread(() -> {
            if (canceled[0]) return;
            if (!collectibles.collectibles.contains(collectible)) done.run(null, "NFT_NOT_FOUND");
            else if (FEE > balance) done.run(null, "BALANCE_TOO_LOW");
            else done.run(transaction(null, recipient, 0, null), null);
        });
        return () -> canceled[0] = true;
    }

    /** The account's collectibles, from the messenger server. */
    public void loadCollectibles() {
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(new TL_wallet.getCollectibles(), AndroidUtilities::runOnUIThread, (response, error) -> {
            if (response != null) {
                collectibles.collectibles.clear();
                collectibles.collectibles.addAll(response.collectibles);
                notifyUpdate();
            }
        });
    }

    /**
     * Hands a collectible on through the messenger server, which asks for the account's 2FA
     * password when it has one: PasswordRequest then asks the user for it and sends again.
     * {@code done} gets null, or the server's last error (also when the password screen is left).
     */
    public void sendNFT(TLRPC.User user, String recipient, TL_wallet.nftItem collectible, Object password, Utilities.Callback<String> done) {
        if (!collectibles.collectibles.contains(collectible) || FEE > balance) {
            done.run("NFT_NOT_FOUND");
            return;
        }
        final String[] error = {"PASSWORD_MISSING"};
        collectibles.sending.add(collectible.address);
        PasswordRequest.open(currentAccount, (srp, send) -> {
            final TL_wallet.transferCollectible req = new TL_wallet.transferCollectible();
            req.nft_address = collectible.address;
            req.to_address = recipient;
            req.password = srp != null ? srp : (TLRPC.InputCheckPasswordSRP) password;
            req.fee = FEE;
            send.run(req);
        }, (response, err, srp) -> {
            error[0] = err == null ? null : err.text;
            if (err == null) {
                collectibles.collectibles.remove(collectible);
                transactions.add(0, transaction(user, recipient, 0, null));
                load();
            }
        }, false, true, () -> {
            collectibles.sending.remove(collectible.address);
            notifyUpdate();
            done.run(error[0]);
        });
    }

    /** A user's wallet address: the profile card's address when the user shows one. */
    public void resolveWallet(TLRPC.User user, boolean force, Utilities.Callback2<ResolvedWallet, String> done) {
        final ResolvedWallet result = new ResolvedWallet();
        result.address = user != null && user.wallet_card != null ? user.wallet_card.address : null;
        done.run(TextUtils.isEmpty(result.address) ? null : result, null);
    }

    void notifyUpdate() {
        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.walletUpdate));
    }

    public static boolean addressEquals(String a, String b) {
        if (a == null || b == null) return a == b;
        return WalletEngine2.rawAddress(a).equals(WalletEngine2.rawAddress(b));
    }

    /** "12.5" for 12 500 000 000 nanograms; grouping only when asked. */
    public static String formatGramsBalance(long nano, boolean grouping) {
        BigDecimal value = BigDecimal.valueOf(nano).movePointLeft(9).stripTrailingZeros();
        if (value.scale() < 0) value = value.setScale(0);
        if (!grouping) return value.toPlainString();
        final String plain = value.toPlainString();
        final int dot = plain.indexOf('.');
        final String whole = dot < 0 ? plain : plain.substring(0, dot);
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && (whole.length() - i) % 3 == 0) sb.append(' ');
            sb.append(whole.charAt(i));
        }
        return sb + (dot < 0 ? "" : plain.substring(dot));
    }

    /** The amount with its fraction drawn at {@code fractionScale} of the text size. */
    public static SpannableStringBuilder formatGramsScaled(long nano, float fractionScale) {
        final SpannableStringBuilder sb = new SpannableStringBuilder(formatGramsBalance(nano, true));
        final int dot = sb.toString().indexOf('.');
        if (dot >= 0) sb.setSpan(new RelativeSizeSpan(fractionScale), dot, sb.length(), 0);
        return sb;
    }

    public static CharSequence formatGramsWithUnit(CharSequence amount) {
        return new SpannableStringBuilder(amount).append(" TON");
    }

    public static String formatGrams(long nano) {
        return String.format(Locale.US, "%s TON", formatGramsBalance(nano, true));
    }
}
