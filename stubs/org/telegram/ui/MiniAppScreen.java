// Stand-in for the messenger core's mini app screen (a web view that runs the bot's app page; no page is
// loaded or run here): the bot's name over a blank page, with the page's bridge. The page asks through
// postEvent (its JavaScript calls it): "show_banner_ad" and "hide_banner_ad" put the app's mini app banner
// (MiniAppBannerController, with AdsBannerHelper's attempts) at the screen's foot; "show_rewarded_ad" runs
// the app's rewarded flow for the mini app (AdsRewardHelper.startMiniAppRewardedFlow), whose watch the
// screen submits to the backend unless the ad's webhook does (isMiniAppWebhookActiveFor); "ime_get_stars_balance"
// goes to MiniAppStarsBalanceHelper (the account's Stars balance, for an allowlisted bot). What the page is
// told back is kept in pageEvents, as the page would receive it. MessagesController.openApp opens it.
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsaLix.manager.ads.AdRevenueInfo;
import com.dalsaLix.manager.ads.AdRevenueReporter;
import com.dalsaLix.manager.ads.AdRewardedType;
import com.dalsaLix.manager.ads.helper.banner.AdsBannerHelper;
import com.dalsaLix.manager.ads.helper.banner.MiniAppBannerController;
import com.dalsaLix.manager.ads.helper.reward.AdsLoadingCallbacks;
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper;
import com.dalsaLix.manager.ads.helper.reward.flow.MiniAppShowContext;
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager;
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement;
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent;
import com.dalsaLix.ui.ads.AdViewabilityState;
import com.dalsaLix.utils.helper.MiniAppStarsBalanceHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MiniAppScreen extends BaseFragment {

    public final TLRPC.User bot;
    /** The events sent to the page, each "type {data}". */
    public final List<String> pageEvents = new ArrayList<>();
    private final MiniAppBannerController bannerController = new MiniAppBannerController();
    private FrameLayout bannerContainer;

    public MiniAppScreen(TLRPC.User bot) {
        this.bot = bot;
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, UserObject.getUserName(bot), true);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        TextView page = new TextView(context);
        page.setText(UserObject.getUserName(bot));
        page.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        root.addView(page, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        bannerContainer = new FrameLayout(context);
        bannerContainer.setVisibility(View.GONE);
        root.addView(bannerContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        fragmentView = root;
        return fragmentView;
    }

    /** The page's bridge: an event that the page raises, with its JSON data. */
    public void postEvent(String eventType, String eventData) {
        JSONObject data;
        try {
            data = new JSONObject(eventData == null || eventData.isEmpty() ? "{}" : eventData);
        } catch (JSONException e) {
            return;
        }
        String reqId = data.optString("req_id", null);
        switch (eventType) {
            case "show_banner_ad":
                if (!AdsBannerHelper.isBannerEnabled()) {
                    sendToPage("banner_ad_failed", reqId, "reason", "disabled");
                    return;
                }
                bannerController.attach(bannerContainer, reqId, data.optString("placement", null), AdsBannerHelper.buildAttemptFactories(), bannerCallbacks(reqId));
                break;
            case "hide_banner_ad":
                bannerController.detach("page");
                break;
            case "show_rewarded_ad":
                showRewarded(reqId, data);
                break;
            case "ime_get_stars_balance":
                MiniAppStarsBalanceHelper.handleGetStarsBalance(currentAccount, bot, eventData, (type, answer) -> pageEvents.add(type + " " + answer));
                break;
        }
    }

    private MiniAppBannerController.Callbacks bannerCallbacks(String reqId) {
        return new MiniAppBannerController.Callbacks() {
            @Override
            public void onShown(int heightDp, String rawName) {
                sendToPage("banner_ad_shown", reqId, "height", heightDp);
            }

            @Override
            public void onHeightChanged(int heightDp) {
                sendToPage("banner_ad_resized", reqId, "height", heightDp);
            }

            @Override
            public void onClicked(String rawName, String adSource) {
                sendToPage("banner_ad_clicked", reqId, "provider", rawName);
            }

            @Override
            public void onImpression(String rawName, AdRevenueInfo info) {
                AnalyticsManager.trackEvent(AnalyticsEvent.MiniAppBannerImpression.INSTANCE);
                AdRevenueReporter.INSTANCE.report(AdPlacement.MINI_APP, rawName, "banner", info, null, null);
                sendToPage("banner_ad_impression", reqId, "provider", rawName);
            }

            @Override
            public void onViewableImpression(String rawName, String adSource) {
            }

            @Override
            public void onViewQuality(String rawName, String adSource, AdViewabilityState state) {
            }

            @Override
            public void onFailed(String reason, Integer code, String description) {
                sendToPage("banner_ad_failed", reqId, "reason", reason);
            }

            @Override
            public void onEnded(String reason, Integer code, String description) {
                sendToPage("banner_ad_ended", reqId, "reason", reason);
            }
        };
    }

    /** Runs the rewarded ad that the page asked for; the page hears "rewarded" only after a full watch that the backend took. */
    private void showRewarded(String reqId, JSONObject data) {
        String type = data.optString("type", null);
        MiniAppShowContext context = new MiniAppShowContext(data.optString("game_id", null), data.optString("placement", null),
                true, data.optString("custom_data", null));
        String[] provider = new String[1];
        AnalyticsManager.trackEvent(AnalyticsEvent.MiniAppAdRequested.INSTANCE);
        AdsRewardHelper.startMiniAppRewardedFlow(AdPlacement.MINI_APP, true,
                error -> sendToPage("rewarded_ad_failed", reqId, "error", error),
                type == null ? null : AdRewardedType.valueOf(type.toUpperCase(Locale.ROOT)),
                AdsLoadingCallbacks.Companion.builder()
                        .onAdShowing(shown -> provider[0] = AdsRewardHelper.getActiveRewardedFlowProviderRawName())
                        .onAdTrackedAndResumed(() -> {
                            if (AdsRewardHelper.isMiniAppWebhookActiveFor(provider[0], context)) {
                                sendToPage("rewarded_ad_watched", reqId, "submitted_by", "webhook");
                                return;
                            }
                            AdsRewardHelper.submitRewardedAdsViewed(provider[0], context.getGameId(), context.getPlacement(), context.getMiniAppCustomData(),
                                    () -> sendToPage("rewarded_ad_watched", reqId, "submitted_by", "app"),
                                    error -> sendToPage("rewarded_ad_failed", reqId, "error", error));
                        })
                        .build(),
                LaunchActivity.instance, false, context);
    }

    private void sendToPage(String type, String reqId, String key, Object value) {
        JSONObject data = new JSONObject();
        try {
            data.put("req_id", reqId);
            data.put(key, value);
        } catch (JSONException ignored) {
        }
        pageEvents.add(type + " " + data);
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerController.onHostResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerController.onHostPaused();
    }

    @Override
    public void onFragmentDestroy() {
        bannerController.destroy();
        super.onFragmentDestroy();
    }
}
