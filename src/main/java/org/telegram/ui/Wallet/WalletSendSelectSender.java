/*
 * Lets the user pick who receives a wallet transfer of grams or of one collectible. The user can
 * type an address, a domain or a name, paste it, or scan a QR code. Every text change goes through
 * scheduleSearch, which sorts the input into one of three cases. A valid address sets validAddress
 * at once. A domain is resolved after a 300 ms debounce. A name is matched against local dialogs
 * right away and against a server search after the same debounce. fillItems then rebuilds the list
 * from validAddress, the hints and recent users, or searchUsers. The searchId counter lets late
 * callbacks see that they are stale and drop their results. Every choice ends in selectRecipient.
 * For grams it opens the amount screen. For a collectible it resolves the wallet, emulates the
 * transfer, and then confirms and sends it through a transaction sheet.
 */
package org.telegram.ui.Wallet;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Adapters.DialogsSearchAdapter;
import org.telegram.ui.Adapters.SearchAdapterHelper;
import org.telegram.ui.Cells.ProfileSearchCell;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChatAttachAlertAudioLayout;
import org.telegram.ui.Components.CombinedDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.GradientClip;
import org.telegram.ui.QrShare.QrScanOverlay;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletSendSelectSender extends UniversalFragment {

    /**
     * Prefilled into the field in createView. That assignment fires the text watcher, so the
     * prefilled value is classified like typed input.
     */
    private final String initialRecipient;
    /**
     * Filled asynchronously from recent searches and already filtered by isSelectableUser. It is
     * shown only when the query is empty, after the top-peer hints.
     */
    private final ArrayList<TLRPC.User> recentUsers = new ArrayList<>();
    /**
     * Name-search results for the current text. It is cleared on every edit and rebuilt by
     * rebuildSearchUsers.
     */
    private final ArrayList<TLRPC.User> searchUsers = new ArrayList<>();
    private FrameLayout recipientRow;
    private EditTextBoldCursor recipientEdit;
    private ImageView scanButton;
    private TextView pasteButton;
    private ClipboardManager clipboardManager;
    private QrScanOverlay scanOverlay;
    private FrameLayout addressResult;
    private TextView addressResultTitle;
    private TextView addressResultSubtitle;
    private FrameLayout buttonContainer;
    private ButtonWithCounterView continueButton;
    private SearchAdapterHelper searchAdapterHelper;
    /**
     * At most one debounced task is pending at a time. It is cancelled on each new input and on
     * destroy.
     */
    private Runnable searchRunnable;
    /**
     * Aborts an NFT emulation that is still running. It is set when emulation starts and cleared
     * when its callback arrives.
     */
    private Runnable cancelEmulation;
    /**
     * Generation counter that scheduleSearch increments. Search, DNS and helper callbacks compare
     * their captured value with it and drop results from older input.
     */
    private int searchId;
    /**
     * Nonzero while a domain lookup is in flight, so the lookup can be cancelled on new input or
     * on destroy.
     */
    private int dnsRequestId;
    /**
     * Blocks a second collectible flow while one is resolving, emulating or waiting in the sheet.
     */
    private boolean selectingRecipient;
    /**
     * True while a name or domain lookup is pending. fillItems shows flicker placeholders in its
     * place.
     */
    private boolean searchLoading;
    private boolean destroyed;
    private int bottomInset;
    private int keyboardInset;
    /**
     * Last keyboard offset applied to the button container, so the slide animation only restarts
     * when the offset changes.
     */
    private int lastBottom;
    /**
     * Non-null when the input is a valid address or a domain that resolved to one. It enables
     * Continue and switches the list to the single address row.
     */
    private String validAddress;
    /**
     * Set only when the input is not an address. It holds whatever GramWalletDns.normalizeDomain
     * returns, and a non-null value sends the input down the domain path.
     */
    private String recipientDomain;
    /**
     * Cached button states. Animated updates skip when nothing changed, while non-animated calls
     * always reapply the state.
     */
    private boolean pasteButtonVisible = true;
    private boolean scanButtonVisible = true;
    private boolean clipboardHasData = true;
    /**
     * Registered in onResume and removed in onPause and onFragmentDestroy, so clipboard changes
     * are only watched while the screen is resumed.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipboardListener = () -> refreshClipboard(true);

    /**
     * fillItems reads the hints directly, so a hints reload only needs the list rebuilt.
     */
    private final NotificationCenter.NotificationCenterDelegate hintsObserver = (id, account, args) -> {
        if (!destroyed && listView != null) {
            listView.adapter.update(true);
        }
    };
    /**
     * When non-null, choosing a recipient transfers this item instead of opening amount entry.
     */
    private TL_wallet.nftItem collectible;
    /**
     * Wallet address captured by setCollectible. Every later step of the collectible flow compares
     * it with the current address and aborts with "WALLET_CHANGED" if they differ.
     */
    private String sourceAddress;

    public WalletSendSelectSender() {
        this(null);
    }

    public WalletSendSelectSender(String recipient) {
        this.initialRecipient = recipient;
    }

    /**
     * Reads the account's current address for later comparison and returns this for chaining.
     */
    public WalletSendSelectSender setCollectible(TL_wallet.nftItem collectible) {
        this.collectible = collectible;
        sourceAddress = GramWallet.getInstance(currentAccount).getAddress();
        return this;
    }

    @Override
    public void onFragmentDestroy() {
        // Set first so async callbacks that arrive during teardown return early instead of
        // touching views.
        destroyed = true;
        destroyScanOverlay();
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }
        if (pasteButton != null) {
            pasteButton.animate().cancel();
        }
        if (scanButton != null) {
            scanButton.animate().cancel();
        }
        if (dnsRequestId != 0) {
            getConnectionsManager().cancelRequest(dnsRequestId, true);
        }
        if (buttonContainer != null) {
            buttonContainer.animate().cancel();
        }
        getNotificationCenter().removeObserver(hintsObserver, NotificationCenter.reloadHints);
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        }
        // Aborts a running emulation so its result never opens a sheet for a destroyed screen.
        if (cancelEmulation != null) {
            cancelEmulation.run();
        }
        super.onFragmentDestroy();
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(collectible == null ? R.string.WalletSendGrams : R.string.WalletTransferCollectible);
    }

    @Override
    public View createView(Context context) {
        fragmentView = super.createView(context);
        actionBar.setAdaptiveBackground(listView);
        listView.setSections();
        // The 68 dp bottom padding reserves room for the floating button container.
        // updateBottomLayout adds the insets to it later.
        listView.setPadding(0, 0, 0, AndroidUtilities.dp(68));
        listView.setClipToPadding(false);
        listView.adapter.setApplyBackground(false);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only scrolls made by the user hide the keyboard. Adapter updates that scroll the
                // list leave typing undisturbed.
                if (listView.scrollingByUser) {
                    AndroidUtilities.hideKeyboard(recipientEdit);
                }
            }
        });

        recipientRow = createRecipientRow(context);
        searchAdapterHelper = new SearchAdapterHelper(true);
        // Results from the helper carry the token they were started with. Only those matching the
        // current searchId are merged, and they are merged against the current text.
        searchAdapterHelper.setDelegate(new SearchAdapterHelper.SearchAdapterHelperDelegate() {
            @Override
            public void onDataSetChanged(int token) {
                if (!destroyed && token == searchId) {
                    rebuildSearchUsers(recipientEdit.getText().toString().trim());
                }
            }
        });
        // The observer is added before loadHints so the reload notification it may post is not
        // missed.
        getNotificationCenter().addObserver(hintsObserver, NotificationCenter.reloadHints);
        MediaDataController.getInstance(currentAccount).loadHints(true);
        loadRecentUsers();

        if (!TextUtils.isEmpty(initialRecipient)) {
            recipientEdit.setText(initialRecipient);
            recipientEdit.setSelection(recipientEdit.length());
        }

        buttonContainer = new FrameLayout(context);
        buttonContainer.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(10), AndroidUtilities.dp(14), AndroidUtilities.dp(10));
        final int bg = getThemedColor(Theme.key_windowBackgroundGray);
        // The gradient runs from transparent to the background, so list rows fade out behind the
        // button instead of ending at a hard edge.
        buttonContainer.setBackground(new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                Theme.multAlpha(bg, 0f),
                bg,
                bg
            }));
        continueButton = new ButtonWithCounterView(context, getResourceProvider()).setRound();
        continueButton.setText(LocaleController.getString(R.string.WalletContinue));
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(v -> {
            if (validAddress == null) return;
            AndroidUtilities.hideKeyboard(recipientEdit);
            selectRecipient(null, validAddress);
        });
        updateContinueButton();
        buttonContainer.addView(continueButton, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.FILL));
        ((FrameLayout) fragmentView).addView(buttonContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 68, Gravity.FILL_HORIZONTAL | Gravity.BOTTOM));
        // Applies any insets delivered before the container existed.
        updateBottomLayout();

        listView.adapter.update(false);
        return fragmentView;
    }

    private FrameLayout createRecipientRow(Context context) {
        // Re-checks the clipboard whenever the window regains focus, since its contents may have
        // changed while another window was focused.
        FrameLayout container = new FrameLayout(context) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                if (hasWindowFocus) {
                    refreshClipboard(true);
                }
            }
        };

        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        recipientEdit = new EditTextBoldCursor(context) {
            private final GradientClip gradientClip = new GradientClip();

            @Override
            protected void onDraw(Canvas canvas) {
                // With empty text only the hint is drawn, so no offscreen layer is needed.
                int fadeWidth = AndroidUtilities.dp(12);
                if (length() == 0) {
                    super.onDraw(canvas);
                    return;
                }
                // fade out the text at the left and right edges of the visible area
                canvas.saveLayerAlpha(getScrollX(), 0, getScrollX() + getWidth(), getHeight(), 255, Canvas.ALL_SAVE_FLAG);
                // The text is drawn into the offscreen layer so the gradient passes below only
                // fade the text pixels. The first pass covers the left 12 dp strip, the second the
                // right.
                super.onDraw(canvas);
                AndroidUtilities.rectTmp.set(getScrollX(), 0, getScrollX() + fadeWidth, getHeight());
                gradientClip.draw(canvas, AndroidUtilities.rectTmp, 0, 1f);
                AndroidUtilities.rectTmp.set(getScrollX() + getWidth() - fadeWidth, 0, getScrollX() + getWidth(), getHeight());
                gradientClip.draw(canvas, AndroidUtilities.rectTmp, 2, 1f);
                canvas.restore();
            }
        };
        recipientEdit.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        recipientEdit.setHintTextColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteHintText), 0.72f));
        recipientEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        recipientEdit.setHint(LocaleController.getString(R.string.WalletAddressOrName));
        recipientEdit.setSingleLine(true);
        recipientEdit.setBackground(null);
        recipientEdit.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        recipientEdit.setClipToPadding(true);
        recipientEdit.setCursorWidth(1.5f);
        recipientEdit.setGravity(Gravity.CENTER_VERTICAL);
        recipientEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        recipientEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NEXT);
        // The 52 dp right margin is only a starting value. updateRecipientButtons resets it to
        // 128, 60 or 8 dp depending on which buttons show.
        container.addView(recipientEdit, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.FILL, 8, 0, 52, 0));

        pasteButton = new TextView(context);
        pasteButton.setText(LocaleController.getString(R.string.WalletPaste));
        pasteButton.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlueText));
        pasteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        pasteButton.setTypeface(AndroidUtilities.bold());
        pasteButton.setGravity(Gravity.CENTER);
        final int pasteButtonColor = Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), 0.10f);
        pasteButton.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(16), pasteButtonColor, Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), 0.18f)));
        pasteButton.setOnClickListener(v -> pasteRecipient());
        ScaleStateListAnimator.apply(pasteButton, .04f, 1.2f);
        // Placed 62 dp from the right, just left of the scan button at 20 dp, so both can show at
        // once.
        container.addView(pasteButton, LayoutHelper.createFrame(58, 32, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 62, 0));
        recipientEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Results for the previous text are dropped before the new search starts, so old
                // matches are never shown under new input.
                searchUsers.clear();
                scheduleSearch(s.toString().trim());
                updateRecipientButtons(true);
            }
        });

        scanButton = new ImageView(context);
        scanButton.setScaleType(ImageView.ScaleType.CENTER);
        scanButton.setImageResource(R.drawable.scan_qr);
        scanButton.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), PorterDuff.Mode.SRC_IN));
        scanButton.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), 0.12f)));
        scanButton.setContentDescription(LocaleController.getString(R.string.WalletScanQRCode));
        scanButton.setOnClickListener(v -> openWalletQrScanner());
        container.addView(scanButton, LayoutHelper.createFrame(32, 40, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 20, 0));
        // Sets the first button states without animation. scanButton has to exist by now, or
        // refreshClipboard returns early.
        refreshClipboard(false);
        return container;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (clipboardManager != null) {
            // Removing before adding keeps the listener registered once even if onResume runs
            // again without onPause.
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
            clipboardManager.addPrimaryClipChangedListener(clipboardListener);
        }
        refreshClipboard(true);
    }

    @Override
    public void onPause() {
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }
        // Closes the scanner whenever the screen pauses, so it does not stay open in the
        // background.
        destroyScanOverlay();
        super.onPause();
    }

    private void refreshClipboard(boolean animated) {
        // Guards calls from the clipboard listener or from focus changes that arrive before the
        // views exist or after destroy.
        if (destroyed || recipientEdit == null || scanButton == null) return;
        // Only checks that a clip exists. Whether it holds usable text is found out in
        // pasteRecipient.
        clipboardHasData = clipboardManager != null && clipboardManager.hasPrimaryClip();
        updateRecipientButtons(animated);
    }

    private void setPasteButtonVisible(boolean visible, boolean animated) {
        // Animated calls return when the state is unchanged. Non-animated calls always continue,
        // so the first call forces the view to match the flag.
        if (pasteButtonVisible == visible && animated) return;
        pasteButtonVisible = visible;
        animateRecipientButton(pasteButton, visible, animated);
    }

    private void updateRecipientButtons(boolean animated) {
        if (scanButton == null) return;
        final boolean empty = recipientEdit.length() == 0;
        // Paste needs both an empty field and clipboard data, while scan only needs an empty
        // field.
        setPasteButtonVisible(empty && clipboardHasData, animated);
        if (scanButtonVisible != empty || !animated) {
            scanButtonVisible = empty;
            animateRecipientButton(scanButton, empty, animated);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) recipientEdit.getLayoutParams();
        // An empty field with clipboard data gives 128 dp, room for paste and scan. An empty field
        // without data gives 60 dp, for scan only. Any typed text gives 8 dp, because both buttons
        // hide.
        final int right = pasteButtonVisible ? 128 : scanButtonVisible ? 60 : 8;
        // Layout params are only reset when the margin changes, so most keystrokes avoid a
        // relayout.
        if (lp.rightMargin != AndroidUtilities.dp(right)) {
            lp.rightMargin = AndroidUtilities.dp(right);
            recipientEdit.setLayoutParams(lp);
        }
    }

    private void animateRecipientButton(View view, boolean visible, boolean animated) {
        view.animate().cancel();
        // Disabled as soon as it starts hiding, so a fading button cannot take taps.
        view.setEnabled(visible);
        final float alpha = visible ? 1f : 0f;
        final float scale = visible ? 1f : .5f;
        if (!animated) {
            view.setAlpha(alpha);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        // Made visible before the fade so a fade-in can be seen. The end action applies GONE only
        // after a fade-out has finished.
        view.setVisibility(View.VISIBLE);
        view.animate()
            .alpha(alpha)
            .scaleX(scale)
            .scaleY(scale)
            .setDuration(320)
            .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
            .withEndAction(() -> view.setVisibility(visible ? View.VISIBLE : View.GONE))
            .start();
    }

    private void openWalletQrScanner() {
        // The overlay check stops a second scanner opening over one that is already showing.
        if (getParentActivity() == null || scanOverlay != null || scanButton == null) return;
        AndroidUtilities.hideKeyboard(recipientEdit);
        if (getParentActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 44 is matched in onRequestPermissionsResultFragment, which reopens the
            // scanner once access is granted.
            getParentActivity().requestPermissions(new String[] {Manifest.permission.CAMERA}, 44);
            return;
        }
        // The first callback accepts only codes that scannedRecipient can turn into a recipient.
        // The second acts on an accepted code. The third clears the field when the overlay closes,
        // so the scanner can be opened again.
        scanOverlay = QrScanOverlay.open(this, scanButton,
            text -> scannedRecipient(text) != null,
            text -> {
                final String value = scannedRecipient(text);
                if (isFinished || recipientEdit == null || value == null) return;
                // "@name" results are resolved to a user asynchronously. A failure shows the
                // invalid-QR bulletin, and success selects that user directly.
                if (value.startsWith("@")) {
                    WalletActivity.resolveWalletQrUser(currentAccount, value.substring(1), user -> {
                        if (isFinished || recipientEdit == null) return;
                        if (user == null) {
                            showInvalidWalletQr();
                            return;
                        }
                        AndroidUtilities.hideKeyboard(recipientEdit);
                        selectRecipient(user, null);
                    });
                    return;
                }
                // Putting the address into the field also runs scheduleSearch, so validAddress
                // matches it and recipientDomain becomes null before selectRecipient is called.
                recipientEdit.setText(value);
                recipientEdit.setSelection(recipientEdit.length());
                AndroidUtilities.hideKeyboard(recipientEdit);
                selectRecipient(null, value);
            },
            () -> scanOverlay = null);
    }

    // Returns a wallet address, "@username", or null if the scanned text is not a usable recipient
    private static String scannedRecipient(String text) {
        final Uri uri = WalletActivity.walletQrUri(text);
        if ("ton".equalsIgnoreCase(uri.getScheme())) {
            if (!"transfer".equalsIgnoreCase(uri.getAuthority()) || uri.getPathSegments().size() != 1) return null;
            final String address = uri.getPathSegments().get(0);
            return WalletEngine2.isValidRecipientAddress(address) ? address : null;
        }
        // Any other link must be a wallet QR link. A username embedded in the link wins over the
        // "to" parameter.
        if (!WalletActivity.isWalletQrLink(uri)) return null;
        final String username = WalletActivity.walletQrUsername(uri);
        if (username != null) return "@" + username;
        String value = uri.getQueryParameter("to");
        if (TextUtils.isEmpty(value)) return null;
        // The username test runs before the address test. "to=@bob" and "to=bob" both yield
        // "@bob". "to=@" strips down to empty and yields null.
        if (value.startsWith("@") || value.matches("[a-zA-Z0-9_]{1,32}")) {
            if (value.startsWith("@")) value = value.substring(1);
            return TextUtils.isEmpty(value) ? null : "@" + value;
        }
        return WalletEngine2.isValidRecipientAddress(value) ? value : null;
    }

    private void destroyScanOverlay() {
        if (scanOverlay != null) {
            scanOverlay.destroy();
            // Clearing the field afterwards lets openWalletQrScanner open a new overlay.
            AndroidUtilities.removeFromParent(scanOverlay);
            scanOverlay = null;
        }
    }

    @Override
    public boolean onBackPressed(boolean animated) {
        // While the scanner is showing, back never leaves the screen. Only an animated back closes
        // the overlay, and returning false keeps the fragment open.
        if (scanOverlay != null) {
            if (animated) {
                scanOverlay.close();
            }
            return false;
        }
        return super.onBackPressed(animated);
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        // Ignores permission results for other request codes.
        if (requestCode != 44 || getParentActivity() == null) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openWalletQrScanner();
            return;
        }
        // On denial, a dialog offers the app's system settings page. Failures to start that page
        // are only logged.
        new AlertDialog.Builder(getParentActivity())
            .setMessage(AndroidUtilities.replaceTags(LocaleController.getString(R.string.QRCodePermissionNoCameraWithHint)))
            .setPositiveButton(LocaleController.getString(R.string.PermissionOpenSettings), (dialog, which) -> {
                try {
                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
                    getParentActivity().startActivity(intent);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            })
            .setNegativeButton(LocaleController.getString(R.string.ContactsPermissionAlertNotNow), null)
            .setTopAnimation(R.raw.permission_request_camera, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
            .show();
    }

    private void showInvalidWalletQr() {
        // Posted to the UI thread because it is called from the resolver callback inside the QR
        // flow.
        AndroidUtilities.runOnUIThread(() -> BulletinFactory.of(this).createSimpleBulletin(
            LocaleController.getString(R.string.ScanQrCode),
            LocaleController.getString(R.string.ErrorOccurred)
        ).show());
    }

    private void loadRecentUsers() {
        // The callback clears the list again before filling it, so only the latest delivered
        // result remains. Entries that are not users, or that fail isSelectableUser, are dropped.
        recentUsers.clear();
        DialogsSearchAdapter.loadRecentSearch(currentAccount, 0, (users, serverUsers) -> {
            if (destroyed) return;
            recentUsers.clear();
            for (DialogsSearchAdapter.RecentSearchObject object : users) {
                if (object.object instanceof TLRPC.User && isSelectableUser((TLRPC.User) object.object)) {
                    recentUsers.add((TLRPC.User) object.object);
                }
            }
            if (listView != null) {
                listView.adapter.update(true);
            }
        });
    }

    private boolean isSelectableUser(TLRPC.User user) {
        // Excludes bots, the current user, deleted accounts and service accounts. Null users are
        // also rejected here, so callers can pass lookups straight in.
        return user != null && !user.bot && !user.self && !UserObject.isDeleted(user) && !UserObject.isService(user.id);
    }

    private void scheduleSearch(String query) {
        // Cancels the debounced task for the previous text. If "al" is followed by "ali" within
        // 300 ms, only "ali" reaches the server.
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
            searchRunnable = null;
        }
        if (dnsRequestId != 0) {
            getConnectionsManager().cancelRequest(dnsRequestId, true);
            dnsRequestId = 0;
        }
        // Sorts the input into three cases. An address sets validAddress. Otherwise a non-null
        // normalizeDomain result sets recipientDomain. Anything else non-empty is treated as a
        // name query.
        validAddress = isValidAddress(query) ? query : null;
        recipientDomain = validAddress == null ? GramWalletDns.normalizeDomain(query) : null;
        // Incrementing here makes every pending callback from earlier input stale.
        final int currentSearchId = ++searchId;
        // Any non-empty input that is not already an address starts out loading, on both the name
        // path and the domain path.
        searchLoading = !TextUtils.isEmpty(query) && validAddress == null;
        searchAdapterHelper.queryServerSearch(null, true, false, false, false, false, 0, false, 0, currentSearchId);
        updateContinueButton();
        // On the name path, local matches appear at once and the server query follows after 300
        // ms. Its completion clears searchLoading only if the input has not changed since.
        if (!TextUtils.isEmpty(query) && validAddress == null && recipientDomain == null) {
            rebuildSearchUsers(query);
            searchRunnable = () -> {
                searchRunnable = null;
                searchAdapterHelper.queryServerSearch(query, true, false, false, false, false, 0, false, 0, currentSearchId, 0, () -> {
                    if (!destroyed && currentSearchId == searchId) {
                        searchLoading = false;
                        listView.adapter.update(true);
                    }
                });
            };
            AndroidUtilities.runOnUIThread(searchRunnable, 300);
            return;
        }
        // Empty, address and domain input show no user results, so the list is cleared and
        // refreshed at once.
        searchUsers.clear();
        listView.adapter.update(true);
        if (recipientDomain != null) {
            // resolve the domain to a wallet address after a short debounce
            searchRunnable = () -> {
                searchRunnable = null;
                // The resolved address is stored in user-friendly form. If it is missing or
                // invalid, validAddress stays null and searchLoading becomes false, so fillItems
                // shows the no-results view for the domain.
                dnsRequestId = GramWalletDns.resolve(currentAccount, recipientDomain, address -> {
                    if (destroyed || currentSearchId != searchId) return;
                    dnsRequestId = 0;
                    searchLoading = false;
                    validAddress = isValidAddress(address) ? WalletEngine2.toUserFriendlyAddress(address) : null;
                    updateContinueButton();
                    listView.adapter.update(true);
                });
            };
            AndroidUtilities.runOnUIThread(searchRunnable, 300);
        }
    }

    private void rebuildSearchUsers(String query) {
        searchUsers.clear();
        // Returns after clearing when the input is empty, an address or a domain, so a late helper
        // update cannot add users in those modes.
        if (TextUtils.isEmpty(query) || validAddress != null || recipientDomain != null) {
            if (listView != null) listView.adapter.update(true);
            return;
        }
        final String q = query.toLowerCase(Locale.ROOT);
        final HashSet<Long> ids = new HashSet<>();
        for (TLRPC.Dialog dialog : getMessagesController().dialogsUsersOnly) {
            // Only positive dialog ids are looked up as users.
            if (dialog == null || dialog.id <= 0) continue;
            TLRPC.User user = getMessagesController().getUser(dialog.id);
            // Local dialog matches come first. The id set keeps a user found both locally and
            // globally at its local position, listed once.
            if (isSelectableUser(user) && matches(user, q) && ids.add(user.id)) {
                searchUsers.add(user);
            }
        }
        for (TLObject object : searchAdapterHelper.getGlobalSearch()) {
            if (object instanceof TLRPC.User && isSelectableUser((TLRPC.User) object) && ids.add(((TLRPC.User) object).id)) {
                searchUsers.add((TLRPC.User) object);
            }
        }
        if (listView != null) listView.adapter.update(true);
    }

    /**
     * The caller passes an already lowercased query, so both sides compare in lowercase. For
     * example "ice" matches the name "Alice" or the username "icecream".
     */
    private boolean matches(TLRPC.User user, String query) {
        String name = UserObject.getUserName(user);
        if (name != null && name.toLowerCase(Locale.ROOT).contains(query)) return true;
        String username = UserObject.getPublicUsername(user);
        return username != null && username.toLowerCase(Locale.ROOT).contains(query);
    }

    private void pasteRecipient() {
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Each failure path marks the clipboard as empty so the paste button hides instead of
        // staying useless.
        if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) {
            clipboardHasData = false;
            updateRecipientButtons(true);
            return;
        }
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            clipboardHasData = false;
            updateRecipientButtons(true);
            return;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(getContext());
        if (TextUtils.isEmpty(text)) {
            clipboardHasData = false;
            updateRecipientButtons(true);
            return;
        }
        // Setting the text triggers the watcher, which starts the search and hides both buttons.
        recipientEdit.setText(text.toString().trim());
        recipientEdit.setSelection(recipientEdit.length());
    }

    private void selectRecipient(TLRPC.User user, String address) {
        // In grams mode the domain is passed on only when the address is the one resolved from the
        // typed domain. Any other address gets a null domain.
        if (collectible == null) {
            presentFragment(user != null ? new WalletSendEnterAmount(user) : new WalletSendEnterAmount(address).setRecipientDomain(
                TextUtils.equals(address, validAddress) ? recipientDomain : null));
            return;
        }
        // Only one collectible flow runs at a time. Every failure branch below resets this flag so
        // the user can try again.
        if (selectingRecipient) return;
        selectingRecipient = true;
        continueButton.setLoading(true);
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        Utilities.Callback<String> ready = recipient -> {
            if (destroyed) return;
            // Stops if no address is known or if the active wallet no longer matches
            // sourceAddress.
            if (TextUtils.isEmpty(recipient) || !GramWallet.addressEquals(sourceAddress, wallet.getAddress())) {
                selectingRecipient = false;
                continueButton.setLoading(false);
                BulletinFactory.of(this).showForError(TextUtils.isEmpty(recipient) ? LocaleController.getString(R.string.WalletRecipientUnavailable) : "WALLET_CHANGED");
                return;
            }
            // Stored so onFragmentDestroy can abort the emulation. The callback clears it first,
            // because by then there is nothing left to cancel.
            cancelEmulation = wallet.emulateSendNFT(recipient, collectible, (txi, emulationError) -> {
                cancelEmulation = null;
                if (destroyed) return;
                continueButton.setLoading(false);
                if (txi == null || !GramWallet.addressEquals(sourceAddress, wallet.getAddress())) {
                    selectingRecipient = false;
                    // A null emulation error falls back to the generic prepare-failed text.
                    BulletinFactory.of(this).showForError(emulationError == null ? LocaleController.getString(R.string.WalletCollectibleTransferPrepareFailed) : emulationError);
                    return;
                }
                if (user != null) {
                    // For a user recipient, the user id and resolved address are recorded as the
                    // transaction's peer.
                    final TL_wallet.WalletTransactionPeer peer = new TL_wallet.walletTransactionPeerUser();
                    peer.user_id = user.id;
                    peer.address = recipient;
                    txi.peer = peer;
                }
                WalletActivity.openTransactionSheet(getContext(), currentAccount, txi, (password, biometric, callback) -> {
                    // The wallet is checked again when the user confirms, since the sheet may stay
                    // open while the active wallet changes.
                    if (!GramWallet.addressEquals(sourceAddress, wallet.getAddress())) {
                        callback.run("WALLET_CHANGED");
                        return;
                    }
                    wallet.sendNFT(user, recipient, collectible, password, error -> {
                        callback.run(error);
                        // After a successful send, any WalletActivity on the stack is switched to
                        // its transactions and this screen closes.
                        if (error == null && !destroyed) {
                            if (getParentLayout() != null) {
                                for (BaseFragment fragment : getParentLayout().getFragmentStack()) {
                                    if (fragment instanceof WalletActivity) {
                                        ((WalletActivity) fragment).showTransactions();
                                    }
                                }
                            }
                            finishFragment();
                        }
                    });
                }, (error, canceled) -> selectingRecipient = false, getResourceProvider());
            });
        };
        if (user != null) {
            wallet.resolveWallet(user, true, (result, error) -> {
                // A resolve error only resets the state, with no bulletin. A null result reaches
                // ready as null and shows the recipient-unavailable bulletin.
                if (error != null) {
                    selectingRecipient = false;
                    continueButton.setLoading(false);
                    return;
                }
                ready.run(result == null ? null : result.address);
            });
        } else {
            ready.run(address);
        }
    }

    private void updateContinueButton() {
        if (continueButton != null) {
            continueButton.setEnabled(validAddress != null);
        }
    }

    private boolean isValidAddress(String address) {
        return WalletEngine2.isValidRecipientAddress(address);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // The adapter may fill before createView has built the recipient row. In that case nothing
        // is listed.
        if (recipientRow == null) return;
        items.add(UItem.asSpace(AndroidUtilities.dp(4)));
        adapter.whiteSectionStart();
        items.add(UItem.asHeader(LocaleController.getString(R.string.WalletRecipient)));
        items.add(UItem.asCustom(recipientRow, 50));
        adapter.whiteSectionEnd();
        final String rawQuery = recipientEdit.getText().toString().trim();
        final String query = rawQuery.toLowerCase(Locale.ROOT);
        // In address mode the list holds only the input row and one address row. Its title shows
        // the domain when the address was resolved from one.
        if (validAddress != null) {
            if (addressResult == null) {
                addressResult = createAddressResult();
            }
            addressResultTitle.setText(recipientDomain == null ? LocaleController.getString(R.string.WalletGramWalletAddress) : recipientDomain);
            addressResultSubtitle.setText(validAddress);
            items.add(UItem.asSpace(AndroidUtilities.dp(12)));
            adapter.whiteSectionStart();
            items.add(UItem.asCustom(addressResult, 60));
            adapter.whiteSectionEnd();
            return;
        }
        ArrayList<TLRPC.User> users;
        // With an empty query, hints come first and then recent users. The id set removes users
        // who appear in both.
        if (TextUtils.isEmpty(query)) {
            users = new ArrayList<>();
            HashSet<Long> ids = new HashSet<>();
            for (TLRPC.TL_topPeer topPeer : MediaDataController.getInstance(currentAccount).hints) {
                TLRPC.User user = getMessagesController().getUser(topPeer.peer.user_id);
                if (isSelectableUser(user) && ids.add(user.id)) users.add(user);
            }
            for (TLRPC.User user : recentUsers) {
                if (ids.add(user.id)) users.add(user);
            }
        } else {
            users = searchUsers;
        }
        int userCount = 0;
        for (TLRPC.User user : users) {
            // The section is opened at the first user, so an empty list never opens a white
            // section. The "Recent" header appears only with an empty query.
            if (userCount == 0) {
                items.add(UItem.asSpace(AndroidUtilities.dp(12)));
                adapter.whiteSectionStart();
                if (TextUtils.isEmpty(query)) {
                    items.add(UItem.asHeader(LocaleController.getString(R.string.Recent)));
                }
            }
            UItem item = UItem.asProfileCell(user);
            // Search rows highlight the raw, case-kept query in the name and in "@username". The
            // bind override passes these texts to the profile cell.
            if (!TextUtils.isEmpty(query)) {
                item.text = AndroidUtilities.generateSearchName(user.first_name, user.last_name, rawQuery);
                String username = UserObject.getPublicUsername(user);
                if (!TextUtils.isEmpty(username)) {
                    item.subtext = AndroidUtilities.generateSearchName("@" + username, null, "@" + rawQuery);
                }
                CharSequence name = item.text;
                CharSequence secondText = item.subtext;
                item.bind = view -> ((ProfileSearchCell) view).setData(user, null, name, secondText, false, false);
            }
            items.add(item);
            userCount++;
        }
        // Placeholders are added while loading: three for a name search, one for a domain. The ids
        // -1, -2 and -3 keep them distinct. The section is opened here only if no user opened it.
        if (searchLoading) {
            if (userCount == 0) {
                items.add(UItem.asSpace(AndroidUtilities.dp(12)));
                adapter.whiteSectionStart();
            }
            for (int i = 0, n = recipientDomain == null ? 3 : 1; i < n; ++i) {
                items.add(UItem.asFlicker(-1 - i, 18));
            }
        }
        // Closes the section under the same conditions that opened it above.
        if (userCount > 0 || searchLoading) {
            adapter.whiteSectionEnd();
        }
        // The no-results view appears only after loading ends, and only when a non-empty query
        // matched nobody.
        if (!searchLoading && userCount <= 0 && !TextUtils.isEmpty(query)) {
            items.add(ChatAttachAlertAudioLayout.EmptyView.Factory.as(
                LocaleController.getString(R.string.SearchEmptyViewTitle),
                LocaleController.formatString(R.string.WalletSearchNoResults, query)
            ));
        }
    }

    private FrameLayout createAddressResult() {
        // Built once and reused. fillItems rewrites its title and subtitle on every pass.
        FrameLayout result = new FrameLayout(getContext());
        result.setBackground(Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), 2));
        final boolean rtl = LocaleController.isRTL;
        final int icoGravity = (rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;

        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(new CombinedDrawable(
            Theme.createCircleDrawable(AndroidUtilities.dp(46), getThemedColor(Theme.key_featuredStickers_addButton)),
            getContext().getResources().getDrawable(R.drawable.menu_gram_24).mutate()
        ));
        // Margins are mirrored for right-to-left layouts, so the icon and text swap sides.
        result.addView(icon, LayoutHelper.createFrame(46, 46, icoGravity, rtl ? 0 : 11, 0, rtl ? 11 : 0, 0));

        addressResultTitle = new TextView(getContext());
        addressResultTitle.setText(LocaleController.getString(R.string.WalletGramWalletAddress));
        addressResultTitle.setTextSize(1, 16);
        addressResultTitle.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        addressResultTitle.setTypeface(AndroidUtilities.bold());
        addressResultTitle.setSingleLine();
        addressResultTitle.setGravity(rtl ? Gravity.RIGHT : Gravity.LEFT);
        result.addView(addressResultTitle, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 24, Gravity.TOP, rtl ? 16 : 72, 8, rtl ? 72 : 16, 0));

        addressResultSubtitle = new TextView(getContext());
        addressResultSubtitle.setTextSize(1, 14);
        addressResultSubtitle.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        addressResultSubtitle.setSingleLine();
        // Middle ellipsis keeps both ends of a long address visible.
        addressResultSubtitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addressResultSubtitle.setGravity(rtl ? Gravity.RIGHT : Gravity.LEFT);
        result.addView(addressResultSubtitle, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 22, Gravity.TOP, rtl ? 16 : 72, 32, rtl ? 72 : 16, 0));

        // Same action as the Continue button.
        result.setOnClickListener(v -> {
            if (validAddress == null) return;
            AndroidUtilities.hideKeyboard(recipientEdit);
            selectRecipient(null, validAddress);
        });
        return result;
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.object instanceof TLRPC.User) {
            final TLRPC.User user = (TLRPC.User) item.object;
            // The user is stored in recent searches before selection, so they show up in the
            // recent list next time.
            DialogsSearchAdapter.putRecentSearch(currentAccount, user.id);
            AndroidUtilities.hideKeyboard(recipientEdit);
            selectRecipient(user, null);
        }
    }

    @Override
    public WindowInsetsCompat onInsetsInternal(View view, WindowInsetsCompat insets) {
        // Keeps the keyboard height for updateBottomLayout, which compares it with the system
        // bottom inset.
        keyboardInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        return super.onInsetsInternal(view, insets);
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    @Override
    public void onInsets(int leftInset, int topInset, int rightInset, int bottomInset) {
        // A new bottom inset changes the list padding and the container height, so layout is
        // redone at once.
        this.bottomInset = bottomInset;
        updateBottomLayout();
    }

    private void updateBottomLayout() {
        // With a 300 px keyboard and a 48 px navigation inset, the result is 252 px. The list
        // gains 68 dp + 48 + 252 px of padding and the button slides up 252 px. Without a keyboard
        // the result is 0.
        final int keyboardPaddingBottom = Math.max(0, keyboardInset - bottomInset);
        if (listView != null) {
            listView.setPadding(0, 0, 0, AndroidUtilities.dp(68) + bottomInset + keyboardPaddingBottom);
            listView.setClipToPadding(false);
        }
        if (buttonContainer != null) {
            buttonContainer.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(10), AndroidUtilities.dp(14), AndroidUtilities.dp(10) + bottomInset);
            ((FrameLayout.LayoutParams) buttonContainer.getLayoutParams()).height = AndroidUtilities.dp(68) + bottomInset;
            buttonContainer.setLayoutParams(buttonContainer.getLayoutParams());
            // The slide only restarts when the keyboard offset actually changes.
            if (lastBottom != keyboardPaddingBottom) {
                buttonContainer.animate().cancel();
                buttonContainer.animate()
                    .translationY(-keyboardPaddingBottom)
                    .setDuration(320)
                    .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                    .start();
                lastBottom = keyboardPaddingBottom;
            }
        }
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        // Returns true so the screen draws edge-to-edge and the insets code above handles the
        // system bars and the keyboard.
        return true;
    }
}
