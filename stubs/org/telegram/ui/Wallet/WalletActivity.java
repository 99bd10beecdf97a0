package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BackDrawable;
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
 * and the transactions, all from {@link GramWallet}, and a menu to create or import a wallet in
 * place of the account's. Refreshes on walletUpdate.
 */
public class WalletActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    public interface TransactionConfirm {
        void run(TLRPC.InputCheckPasswordSRP password, boolean biometric, Utilities.Callback<String> callback);
    }

    private WalletCardComponent card;
    private LinearLayout transactionsLayout;
    private LinearLayout buttons;
    private UniversalRecyclerView collectiblesList;
    private ScrollView transactionsPage;
    private WalletSearchTabs searchTabs;
    private WalletGiftStickers stickers;
    /** The gift search's text, in lower case; empty shows every collectible. */
    private String query = "";

    @Override
    public boolean onFragmentCreate() {
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.walletUpdate);
        GramWallet.getInstance(currentAccount).load();
        GramWallet.getInstance(currentAccount).loadCollectibles();
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.walletUpdate);
        if (stickers != null) stickers.dispose();
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(LocaleController.getString(R.string.folder_fab_settings_fab_wallet));
        // A wallet made or imported here takes the place of the account's wallet.
        final ActionBarMenuItem other = actionBar.createMenu().addItem(0, R.drawable.ic_ab_other);
        other.setContentDescription("More options");
        other.addSubItem(1, LocaleController.getString(R.string.WalletCreate));
        other.addSubItem(2, LocaleController.getString(R.string.WalletImport));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == 1) {
                    createWallet();
                } else if (id == 2) {
                    presentFragment(new WalletImportFragment());
                } else if (id == -1) {
                    finishFragment();
                }
            }
        });
        // The sticker board lies over the screen: a press on a collectible that turns into a drag
        // or a hold is its own, everything else goes on to the screen.
        final FrameLayout root = new FrameLayout(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return stickers != null && stickers.touch(ev) || super.dispatchTouchEvent(ev);
            }
        };
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
        root.addView(layout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        card = new WalletCardComponent(context);
        card.setCardOnClickListener(v -> openWalletQRAlert(context, currentAccount, getResourceProvider()));
        layout.addView(card, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 216, 0, 16, 0, 0));

        buttons = new LinearLayout(context);
        layout.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 16, 0, 0));

        // The two tabs, and the search of the collectibles that opens over them.
        final LinearLayout tabs = new LinearLayout(context);
        tabs.addView(tab(context, R.string.WalletTransactions, 0), LayoutHelper.createLinear(0, 40, 1f));
        tabs.addView(tab(context, R.string.WalletCollectibles, 1), LayoutHelper.createLinear(0, 40, 1f));
        searchTabs = new WalletSearchTabs(context, tabs, getResourceProvider(), open -> {
            if ((Boolean) open) showTab(1);
        }, query -> {
            this.query = ((String) query).trim().toLowerCase(Locale.ROOT);
            collectiblesList.adapter.update(false);
        }, progress -> {});
        layout.addView(searchTabs, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40, 8, 16, 8, 8));

        final FrameLayout pages = new FrameLayout(context);
        layout.addView(pages, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        transactionsLayout = new LinearLayout(context);
        transactionsLayout.setOrientation(LinearLayout.VERTICAL);
        transactionsPage = new ScrollView(context);
        transactionsPage.addView(transactionsLayout);
        pages.addView(transactionsPage, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The account's collectibles, three a row; a tap opens one, a hold offers it for the card.
        collectiblesList = new UniversalRecyclerView(this, this::fillCollectibles, (item, view, position, x, y) -> openWalletCollectible((TL_wallet.nftItem) item.object), null);
        collectiblesList.setLayoutManager(new GridLayoutManager(context, 3));
        collectiblesList.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
        pages.addView(collectiblesList, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        stickers = new WalletGiftStickers(this, card, new WalletGiftStickers.Host() {
            // The card stays on screen above the lists.
            @Override
            public void showCardFor(long ms) {
            }

            @Override
            public void bringCard() {
            }

            @Override
            public void cancelChildTouches() {
                final MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                layout.dispatchTouchEvent(cancel);
                cancel.recycle();
            }

            @Override
            public void onDragFinished() {
            }

            @Override
            public boolean isCardShown() {
                return true;
            }
        });
        root.addView(stickers, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        showTab(0);
        update();
        return fragmentView = root;
    }

    private TextView tab(Context context, int title, int index) {
        final TextView tab = new TextView(context);
        tab.setText(LocaleController.getString(title));
        tab.setGravity(Gravity.CENTER);
        tab.setTypeface(AndroidUtilities.bold());
        tab.setOnClickListener(v -> showTab(index));
        tab.setTag(index);
        return tab;
    }

    private void showTab(int index) {
        transactionsPage.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        collectiblesList.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        final ViewGroup tabs = (ViewGroup) searchTabs.getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ((TextView) tabs.getChildAt(i)).setTextColor(Theme.getColor(i == index ? Theme.key_windowBackgroundWhiteBlueHeader : Theme.key_windowBackgroundWhiteGrayText, getResourceProvider()));
        }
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
        stickers.sync(wallet.collectibles);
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
            if (nft.name != null && nft.name.toLowerCase(Locale.ROOT).contains(query)) {
                items.add(WalletGiftCell.Factory.of(nft, stickers));
            }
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
        if (searchTabs != null) {
            searchTabs.setOpen(false);
            showTab(0);
        }
    }

    /** The collectible in a sheet, with a button to transfer it. */
    public void openWalletCollectible(TL_wallet.nftItem nft) {
        final Context context = getContext();
        final NavBottomSheet.Page page = new NavBottomSheet.Page(context);
        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        final TextView title = new TextView(context);
        title.setText(nft.name == null ? nft.address : nft.name);
        title.setTextSize(20);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        content.addView(title);
        final TextView address = new TextView(context);
        address.setText(nft.address);
        address.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, getResourceProvider()));
        content.addView(address, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 16));
        page.getContent().addView(content);
        final NavBottomSheet sheet = new NavBottomSheet(context, getResourceProvider(), page);
        content.addView(button(context, LocaleController.getString(R.string.WalletTransferCollectible), v -> {
            sheet.dismiss();
            presentFragment(new WalletSendSelectSender().setCollectible(nft));
        }), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        showDialog(sheet);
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
            .setTitle(LocaleController.getString(R.string.HowDoesItWork))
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
