package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Stand-in for the wallet's main screen: the card with the balance, send and receive buttons
 * and the transactions, all from the in-memory {@link GramWallet}. Refreshes on walletUpdate.
 */
public class WalletActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    public interface TransactionConfirm {
        void run(TLRPC.InputCheckPasswordSRP password, boolean biometric, Utilities.Callback<String> callback);
    }

    private WalletCardComponent card;
    private LinearLayout transactionsLayout;
    private LinearLayout buttons;
    private UniversalRecyclerView collectiblesList;

    @Override
    public boolean onFragmentCreate() {
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.walletUpdate);
        GramWallet.getInstance(currentAccount).loadCollectibles();
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.walletUpdate);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.WalletOpenMyMoney));
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
        // below the action bar, which lies over the screen
        layout.setPadding(0, org.telegram.ui.ActionBar.ActionBar.getCurrentActionBarHeight(), 0, 0);
        card = new WalletCardComponent(context);
        card.setCardOnClickListener(v -> openWalletQRAlert(context, currentAccount, getResourceProvider()));
        layout.addView(card, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 216, 0, 16, 0, 0));

        buttons = new LinearLayout(context);
        layout.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 16, 0, 0));

        // The account's collectibles, three a row; a tap opens one.
        collectiblesList = new UniversalRecyclerView(this, this::fillCollectibles, (item, view, position, x, y) -> openWalletCollectible((TL_wallet.nftItem) item.object), null);
        collectiblesList.setLayoutManager(new GridLayoutManager(context, 3));
        layout.addView(collectiblesList, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 10, 8, 10, 0));

        final TextView header = new TextView(context);
        header.setText(LocaleController.getString(R.string.WalletTransactions));
        header.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueHeader, getResourceProvider()));
        layout.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 16, 16, 8));
        transactionsLayout = new LinearLayout(context);
        transactionsLayout.setOrientation(LinearLayout.VERTICAL);
        final ScrollView scroll = new ScrollView(context);
        scroll.addView(transactionsLayout);
        layout.addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        update();
        return fragmentView = layout;
    }

    private static TextView button(Context context, CharSequence text, View.OnClickListener listener) {
        final TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), 0xFF1E88E5));
        button.setOnClickListener(listener);
        return button;
    }

    private void update() {
        if (card == null) return;
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        // With no wallet yet, the screen offers to create one or to import one from its words.
        final Context context = getContext();
        buttons.removeAllViews();
        if (wallet.getAddress() == null) {
            buttons.addView(button(context, LocaleController.getString(R.string.WalletCreate), v -> createWallet()), LayoutHelper.createLinear(0, 48, 1f, 16, 0, 8, 0));
            buttons.addView(button(context, LocaleController.getString(R.string.WalletImport), v -> presentFragment(new WalletImportFragment())), LayoutHelper.createLinear(0, 48, 1f, 8, 0, 16, 0));
        } else {
            buttons.addView(button(context, LocaleController.getString(R.string.WalletSendMoney), v -> presentFragment(new WalletSendSelectSender())), LayoutHelper.createLinear(0, 48, 1f, 16, 0, 8, 0));
            buttons.addView(button(context, LocaleController.getString(R.string.WalletConnectedApps), v -> presentFragment(new WalletTonConnectSessionsFragment())), LayoutHelper.createLinear(0, 48, 1f, 8, 0, 16, 0));
        }
        card.setBalance(wallet.balance, wallet.getAddress());
        collectiblesList.adapter.update(false);
        transactionsLayout.removeAllViews();
        for (TL_wallet.walletTransaction tx : wallet.transactions) {
            final TextView row = new TextView(getContext());
            row.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
            row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
            row.setText(String.format(Locale.US, "%s %s%s  %s", LocaleController.getString(tx.out ? R.string.WalletTransferStatusSent : R.string.WalletTransferStatusReceived),
                tx.out ? "−" : "+", GramWallet.formatGramsWithUnit(GramWallet.formatGramsBalance(tx.amount, true)),
                tx.peer == null ? "" : WalletCardComponent.formatAddress(tx.peer.address)));
            transactionsLayout.addView(row);
        }
    }

    private void fillCollectibles(ArrayList<UItem> items, UniversalAdapter adapter) {
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        if (wallet.getAddress() == null) return;
        for (TL_wallet.nftItem nft : wallet.collectibles.collectibles) {
            items.add(WalletGiftCell.Factory.of(nft, null));
        }
    }

    /** A new wallet of 24 random words, shown once. */
    private void createWallet() {
        final String[] words = WalletEngine2.generateMnemonic();
        final StringBuilder text = new StringBuilder(LocaleController.getString(R.string.WalletSecretWordsInfo)).append("\n");
        for (int i = 0; i < words.length; i++) text.append('\n').append(i + 1).append(". ").append(words[i]);
        GramWallet.getInstance(currentAccount).createFromWords(words);
        showDialog(new AlertDialog.Builder(getContext(), getResourceProvider())
            .setTitle(LocaleController.getString(R.string.WalletSecretWords))
            .setMessage(text)
            .setPositiveButton(LocaleController.getString(R.string.WalletContinue), null)
            .create());
    }

    public CharSequence getShownBalance() {
        return card == null ? null : card.getBalanceText();
    }

    public void showTransactions() {
        update();
    }

    /** The collectible, with a button to transfer it. */
    public void openWalletCollectible(TL_wallet.nftItem nft) {
        showDialog(new AlertDialog.Builder(getContext(), getResourceProvider())
            .setTitle(nft.name == null ? nft.address : nft.name)
            .setMessage(nft.address)
            .setPositiveButton(LocaleController.getString(R.string.WalletTransferCollectible), (d, w) -> presentFragment(new WalletSendSelectSender().setCollectible(nft)))
            .create());
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdate) update();
    }

    /** "ton://transfer/ADDRESS" for the account's wallet, drawn as a QR code. */
    public static void openWalletQRAlert(Context context, int account, Theme.ResourcesProvider resourcesProvider) {
        final String address = GramWallet.getInstance(account).getAddress();
        if (address == null) return;
        final ImageView image = new ImageView(context);
        try {
            // High error correction keeps the code readable under the diamond in its middle.
            final BitMatrix matrix = new QRCodeWriter().encode("ton://transfer/" + address, BarcodeFormat.QR_CODE, 512, 512,
                java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.ERROR_CORRECTION, com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.H));
            final int[] pixels = new int[512 * 512];
            for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++) pixels[y * 512 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            image.setImageBitmap(Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888));
        } catch (Exception e) {
            FileLog.e(e);
        }
        final android.widget.FrameLayout qr = new android.widget.FrameLayout(context);
        qr.addView(image, LayoutHelper.createFrame(240, 240, Gravity.CENTER));
        qr.addView(new WalletQrDiamond(context), LayoutHelper.createFrame(48, 48, Gravity.CENTER));
        new AlertDialog.Builder(context, resourcesProvider)
            .setTitle(LocaleController.getString(R.string.WalletGramWalletAddress))
            .setMessage(address)
            .setView(qr)
            .setPositiveButton("OK", null)
            .show();
    }

    public static void openWalletHowItWorksAlert(Context context, Theme.ResourcesProvider resourcesProvider) {
        new AlertDialog.Builder(context, resourcesProvider)
            .setTitle(LocaleController.getString(R.string.WalletOpenMyMoney))
            .setMessage(LocaleController.getString(R.string.WalletPublicBalanceNote))
            .setPositiveButton("OK", null)
            .show();
    }

    public static Uri walletQrUri(String text) {
        return Uri.parse(text == null ? "" : text.trim());
    }

    /** A t.me/wallet link: t.me/wallet/USERNAME or t.me/wallet?to=ADDRESS. */
    public static boolean isWalletQrLink(Uri uri) {
        final String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
            && "t.me".equalsIgnoreCase(uri.getHost())
            && !uri.getPathSegments().isEmpty() && "wallet".equalsIgnoreCase(uri.getPathSegments().get(0));
    }

    public static String walletQrUsername(Uri uri) {
        if (uri.getPathSegments().size() < 2) return null;
        final String name = uri.getPathSegments().get(1);
        return name.matches("[a-zA-Z0-9_]{1,32}") ? name : null;
    }

    public static void resolveWalletQrUser(int account, String username, Utilities.Callback<TLRPC.User> done) {
        final TLRPC.User user = TextUtils.isEmpty(username) ? null : MessagesController.getInstance(account).getUserByUsername(username);
        AndroidUtilities.runOnUIThread(() -> done.run(user));
    }

    /** Shows the transfer and asks to confirm it; {@code onDone} gets the error or a cancel. */
    public static void openTransactionSheet(Context context, int account, TL_wallet.walletTransaction tx, TransactionConfirm confirm,
                                            Utilities.Callback2<String, Boolean> onDone, Theme.ResourcesProvider resourcesProvider) {
        final boolean[] finished = new boolean[1];
        new AlertDialog.Builder(context, resourcesProvider)
            .setTitle(LocaleController.getString(R.string.WalletTransferCollectible))
            .setMessage(tx.peer == null ? "" : tx.peer.address)
            .setPositiveButton(LocaleController.getString(R.string.WalletContinue), (d, w) -> {
                finished[0] = true;
                confirm.run(null, false, error -> {
                    BulletinFactory.of(org.telegram.ui.LaunchActivity.getSafeLastFragment()).showForError(error);
                    onDone.run(error, false);
                });
            })
            .setOnDismissListener(d -> {
                if (!finished[0]) onDone.run(null, true);
            })
            .show();
    }
}
