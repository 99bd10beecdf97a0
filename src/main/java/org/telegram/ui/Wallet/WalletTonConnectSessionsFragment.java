/*
 * Lists the current account's TonConnect sessions and lets the user disconnect one through a
 * bottom sheet. The fragment subscribes to walletUpdate in onFragmentCreate and unsubscribes in
 * onFragmentDestroy; each notification makes the adapter rebuild its rows through fillItems, which
 * reads the sessions held by GramWallet's tonConnect. Each session becomes a UItem from the nested
 * cell factory, whose bindView fills a TONConnectionCell from that session. Tapping a row opens
 * openSessionSheet, which hands a result callback to tonConnect.disconnectSession and then closes
 * the sheet or shows the returned error.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.WebFile;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletTonConnectSessionsFragment extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    @Override
    public boolean onFragmentCreate() {
        // Paired with removeObserver in onFragmentDestroy so wallet updates stop reaching this
        // fragment once it is destroyed.
        getNotificationCenter().addObserver(this, NotificationCenter.walletUpdate);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.walletUpdate);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.walletUpdate) {
            // listView exists only after createView, so an update that arrives earlier is dropped;
            // nothing is lost because fillItems reads the sessions afresh each time the list is
            // built.
            if (listView != null) {
                // Reruns fillItems, so sessions that were added or removed since the last build
                // appear or vanish.
                listView.adapter.update(true);
            }
        }
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public View createView(Context context) {
        fragmentView = super.createView(context);
        actionBar.setAdaptiveBackground(listView);
        listView.setSections();
        // Without this, rows would be clipped at the bottom padding that onInsets adds instead of
        // scrolling under the system inset.
        listView.setClipToPadding(false);
        return fragmentView;
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.WalletConnectedApps);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        final GramWallet wallet = GramWallet.getInstance(currentAccount);
        // The header is added only when there is something under it; with no sessions the list
        // holds just the info footer.
        if (!wallet.tonConnect.sessions.isEmpty()) {
            items.add(UItem.asHeader(LocaleController.getString(R.string.WalletActiveConnections)));
        }
        for (TL_wallet.tonConnectSession session : wallet.tonConnect.sessions) {
            items.add(TONConnectionCell.Factory.of(session));
        }
        wallet.tonConnect.isLoadingSessions();
        // The explanatory footer is always the last row, whether or not any sessions exist.
        items.add(UItem.asShadow(LocaleController.getString(R.string.WalletConnectedAppsInfo)));
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        // Only session rows react to a tap; the header and the footer carry no session object, so
        // they fail this check.
        if (item.object instanceof TL_wallet.tonConnectSession) {
            TL_wallet.tonConnectSession session = (TL_wallet.tonConnectSession) item.object;
            // The sheet passes its result callback cb straight through, so disconnectSession
            // decides when the sheet sees success (null) or an error string.
            openSessionSheet(getContext(), session, getResourceProvider(), cb -> {
                GramWallet.getInstance(currentAccount).tonConnect.disconnectSession(session, cb);
            });
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // Long presses are not handled here; returning false leaves them unconsumed.
        return false;
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        // Only the bottom inset becomes padding, so the last rows can scroll clear of the
        // navigation area.
        listView.setPadding(0, 0, 0, bottom);
        listView.setClipToPadding(false);
    }

    /**
     * Static so any screen can show a session's details. disconnect receives a callback that it
     * must invoke with null on success or an error message on failure; until it does, the button
     * stays in its loading state and ignores further taps.
     */
    public static void openSessionSheet(Context context, TL_wallet.tonConnectSession session, Theme.ResourcesProvider resourceProvider, Utilities.Callback<Utilities.Callback<String>> disconnect) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout buttonLayout = new FrameLayout(context);
        ImageView buttonView = new ImageView(context);
        buttonView.setImageResource(R.drawable.ic_ab_close);
        buttonView.setScaleType(ImageView.ScaleType.CENTER);
        buttonView.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourceProvider)));
        buttonView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourceProvider), PorterDuff.Mode.SRC_IN));
        ScaleStateListAnimator.apply(buttonView);
        // The close button and the app icon share one FrameLayout: the button sits at the top
        // left, and the icon is centred and pushed 32dp down, so they overlap vertically without
        // colliding.
        buttonLayout.addView(buttonView, LayoutHelper.createFrame(48, 48, Gravity.LEFT | Gravity.TOP, 4, 0, 0, 0));

        BackupImageView imageView = new BackupImageView(context);
        // A radius of 38dp is half of the 76dp size, so the icon is drawn as a circle.
        imageView.setRoundRadius(AndroidUtilities.dp(38));
        // With no manifest or no icon, the image view stays empty but still reserves its 76dp
        // slot, so the layout keeps its shape.
        if (session.manifest != null && session.manifest.icon != null)
            imageView.setImage(ImageLocation.getForWebFile(WebFile.createWithWebDocument(session.manifest.icon)), "76_76", null, 0, session.manifest);
        buttonLayout.addView(imageView, LayoutHelper.createFrame(76, 76, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 32, 0, 0));

        layout.addView(buttonLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        TextView nameTextView = new TextView(context);
        nameTextView.setTypeface(AndroidUtilities.bold());
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        nameTextView.setGravity(Gravity.CENTER);
        nameTextView.setText(session.manifest != null ? session.manifest.name : LocaleController.getString(R.string.WalletConnectedApp));
        nameTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourceProvider));
        layout.addView(nameTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 16, 36, 0));

        // A missing manifest passes null here; the host row is added only when the result is
        // non-empty, and TextUtils.isEmpty treats null and "" alike.
        String site = AndroidUtilities.getHostAuthority(session.manifest != null ? session.manifest.url : null);
        if (!TextUtils.isEmpty(site)) {
            TextView siteTextView = new TextView(context);
            siteTextView.setTypeface(AndroidUtilities.bold());
            siteTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            siteTextView.setTextColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourceProvider));
            SpannableStringBuilder siteText = new SpannableStringBuilder();
            siteText.append(site);
            siteTextView.setText(siteText);
            layout.addView(siteTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 6, 36, 0));
        }

        TextView infoTextView = new TextView(context);
        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        infoTextView.setGravity(Gravity.CENTER);
        infoTextView.setText(LocaleController.getString(R.string.WalletConnectedAppInfo));
        infoTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourceProvider));
        layout.addView(infoTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 16, 36, 28));

        ButtonWithCounterView disconnectButton = new ButtonWithCounterView(context, resourceProvider).setRound();
        disconnectButton.setText(LocaleController.getString(R.string.WalletDisconnect));
        disconnectButton.setColor(Theme.getColor(Theme.key_text_RedBold, resourceProvider));
        layout.addView(disconnectButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, Gravity.CENTER_HORIZONTAL, 16, 0, 16, 16));

        // The sheet is built only after the whole layout exists; the click listeners below are set
        // after show() because they need the sheet reference.
        NewBottomSheet sheet = new NewBottomSheet(context, layout, resourceProvider);
        sheet.show();

        buttonView.setOnClickListener(v -> sheet.dismiss());

        disconnectButton.setOnClickListener(v -> {
            // Blocks a second disconnect request while the first is still pending; the callback
            // clears the loading state on both outcomes.
            if (disconnectButton.isLoading()) return;
            disconnectButton.setLoading(true);
            disconnect.run(error -> {
                disconnectButton.setLoading(false);
                // A null error means success and closes the sheet; otherwise the error appears in
                // the sheet's top bulletin area and the sheet stays open so the user can try
                // again.
                if (error == null) {
                    sheet.dismiss();
                } else {
                    BulletinFactory.showError(error, sheet.topBulletinContainer, resourceProvider);
                }
            });
        });
    }

    /**
     * One list row: a 28dp rounded icon on the left, with the app name and its host stacked to the
     * right.
     */
    private static class TONConnectionCell extends FrameLayout implements Theme.Colorable {

        private final Theme.ResourcesProvider resourcesProvider;

        private final BackupImageView imageView;
        private final LinearLayout textLayout;
        private final TextView titleView;
        private final TextView subtitleView;

        public TONConnectionCell(@NonNull Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;

            imageView = new BackupImageView(context);
            imageView.setRoundRadius(AndroidUtilities.dp(10));
            addView(imageView, LayoutHelper.createFrame(28, 28, Gravity.LEFT | Gravity.CENTER_VERTICAL, 18, 0, 0, 0));

            textLayout = new LinearLayout(context);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            // The 62dp left margin is the icon's 18dp margin plus its 28dp width plus a 16dp gap,
            // so the text starts just past the icon.
            addView(textLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL, 62, 0, 20, 0));

            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textLayout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 2));

            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textLayout.addView(subtitleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 0));

            updateColors();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
            // The height is fixed at 58dp whatever the text measures, so every session row is the
            // same height; the width is taken from the parent as exact.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(58), MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Called once from the constructor and again through Theme.Colorable, so the text colours
         * follow the resources provider.
         */
        @Override
        public void updateColors() {
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider));
        }

        /**
         * Cells are recycled, so every branch sets the image, title and subtitle; a field left
         * unset would keep the previous session's data.
         */
        public void set(TL_wallet.tonConnectSession session) {
            // A session without a manifest shows a generic app label with no icon or host.
            if (session.manifest != null) {
                if (session.manifest.icon != null) {
                    imageView.setImage(ImageLocation.getForWebFile(WebFile.createWithWebDocument(session.manifest.icon)), "28_28", null, 0, session.manifest);
                } else {
                    // Clears any icon left from a session this cell showed before.
                    imageView.clearImage();
                }
                titleView.setText(session.manifest.name);
                subtitleView.setText(AndroidUtilities.getHostAuthority(session.manifest.url));
            } else {
                imageView.clearImage();
                titleView.setText(LocaleController.getString(R.string.WalletConnectedApp));
                // An empty subtitle replaces any host left over from a previous binding.
                subtitleView.setText("");
            }
        }

        public static class Factory extends UItem.UItemFactory<TONConnectionCell> {

            static {
                // Runs when Factory is first initialised, which at the latest happens on the first
                // call to the static of(), so the factory is registered before of() builds its
                // first item.
                UItem.UItemFactory.setup(new Factory());
            }

            @Override
            public TONConnectionCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new TONConnectionCell(context, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                TONConnectionCell cell = (TONConnectionCell) view;
                // The cast relies on of() having stored a session as the item's object; an item
                // from this factory with any other object would fail here.
                cell.set((TL_wallet.tonConnectSession) item.object);
            }

            public static UItem of(TL_wallet.tonConnectSession session) {
                // The session stored in object is what bindView draws and what the fragment's
                // onClick checks with instanceof.
                UItem item = UItem.ofFactory(Factory.class);
                item.object = session;
                return item;
            }

        }

    }

}
