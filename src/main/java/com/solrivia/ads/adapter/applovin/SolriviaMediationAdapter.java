package com.solrivia.ads.adapter.applovin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.InitFailure;
import com.solrivia.mobile.InitParams;
import com.solrivia.mobile.InitSuccess;
import com.solrivia.mobile.LoadParams;
import com.solrivia.mobile.ResponseData;
import com.solrivia.mobile.SdkPlugin;
import com.solrivia.mobile.ads.AdSize;
import com.solrivia.mobile.bannerads.BannerLoadFailure;
import com.solrivia.mobile.bannerads.BannerLoadSuccess;
import com.solrivia.mobile.bannerads.BannerView;
import com.solrivia.mobile.interstitialads.InterstitialAd;
import com.solrivia.mobile.interstitialads.InterstitialLoadFailure;
import com.solrivia.mobile.interstitialads.InterstitialLoadSuccess;
import com.solrivia.mobile.logger.LogSource;
import com.solrivia.mobile.rewardedads.RewardedAd;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

/**
 * Connects AppLovin MAX banner, interstitial and rewarded requests to SolriviaMobile. It keeps one
 * live ad object per format and placement key, and after onDestroy it rejects new loads and late
 * callbacks.
 */
public class SolriviaMediationAdapter extends MediationAdapterBase
        implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter {

    private static final String TAG = SolriviaMediationAdapter.class.getSimpleName();

    // Set via setInitParams before AppLovin mediation setup.
    private static volatile InitParams initParams;
    /**
     * Written by the init flag callback and read when each load starts; these may run on different
     * threads.
     */
    private static volatile boolean applovinOptimisticLoad = false;
    /**
     * Ad objects keyed by placement id, or "<default>" when it is null. They are read and written
     * only inside UIThread.runOnUiThread blocks.
     */
    private final Map bannerViewMap = new HashMap();
    private final Map interstitialAdMap = new HashMap();
    private final Map rewardedAdMap = new HashMap();

    /**
     * Never reset to false, so this adapter instance rejects every load after onDestroy.
     */
    private volatile boolean destroyed = false;

    /**
     * Returned for every load that starts or completes after onDestroy.
     */
    private static MaxAdapterError adapterDestroyedError() {
        return new MaxAdapterError(MaxAdapterError.INVALID_LOAD_STATE, 99005,
                "adapter destroyed before load");
    }

    /**
     * Runs a destroy action and logs and reports any Throwable instead of propagating it, so loops
     * and failure callbacks continue.
     */
    private static void destroySafely(String what, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            Log.e(TAG, what + " destroy on bid failure", t);
            Map params = new HashMap();
            params.put("what", what);
            params.put("error", t.toString());
            SolriviaMobile.sendEvent("adapter-destroy-failed", params, LogSource.APPLOVIN_ADAPTER);
        }
    }

    // Remove only while the map still holds this instance (newer load may have replaced it).
    private static void removeIfSame(Map map, String key, Object value) {
        // Compares by reference, so a different ad object stored under the key is kept even if it
        // is equal.
        if (map.get(key) == value) {
            map.remove(key);
        }
    }

    public SolriviaMediationAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    public static void setInitParams(@NonNull InitParams initParams) {
        Log.i(TAG, "SolriviaMediationAdapter setInitParams");
        // The key is trimmed before the empty check, so "  abc " is stored as "abc" and a
        // whitespace-only key is rejected like an empty one.
        String trimmedKey = initParams.getKey().trim();
        if (trimmedKey.isEmpty()) {
            throw new IllegalArgumentException(
                    "App key is missing or empty. Provide it via InitParams(key, ...). " +
                    "You can find your app_key in your seller account at seller-portal.example.");
        }

        // Stores a new InitParams with the trimmed key. Privacy params and custom props are taken
        // from the argument unchanged.
        SolriviaMediationAdapter.initParams = new InitParams(trimmedKey, initParams.getPrivacyParams(),
                initParams.getCustomProps());
    }

    // Application context of the activity if there is one; otherwise the given context.
    static Context contextFrom(Activity activity, Context applicationContext) {
        // When an activity is present, its application context is used, so ad objects never
        // receive the Activity itself.
        return activity != null ? activity.getApplicationContext() : applicationContext;
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity,
                           MaxAdapter.OnCompletionListener listener) {
        Log.i(TAG, "SolriviaMediationAdapter initialize");
        // The volatile field is read once, so the null check and the initialize call use the same
        // value even if setInitParams runs at the same time.
        InitParams currentInitParams = initParams;
        if (currentInitParams == null) {
            Log.w(SolriviaMediationAdapter.class.getSimpleName(),
                    "InitParams are missing. Set them via " +
                            "SolriviaMediationAdapter.setInitParams(" +
                            "InitParams(...)) before AppLovin mediation setup.");
            // Fails initialization without touching the SDK; setInitParams has to be called first.
            listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                    "InitParams are missing. Set them via " +
                            "SolriviaMediationAdapter.setInitParams(" +
                            "InitParams(...)) before AppLovin mediation setup.");
            return;
        }

        SolriviaMobile.setSdkPlugin(SdkPlugin.APPLOVIN);

        Context context = contextFrom(activity, getApplicationContext());
        SolriviaMobile.initialize(context, currentInitParams, initResult -> {
            if (initResult instanceof InitSuccess) {
                SolriviaMobile.getFlag("alcs_log_enabled", enabled -> {
                    if (OptimisticMediationLoad.isFlagEnabled(enabled)) {
                        try {
                            // Logger activation failures are swallowed, so they never throw out of
                            // the flag callback.
                            BUnityALCSLogger.INSTANCE.activate(context);
                        } catch (Throwable ignored) {
                        }
                    }
                    return Unit.INSTANCE;
                });
                SolriviaMobile.getFlag("applovin_optimistic_load", optimisticLoadEnabled -> {
                    applovinOptimisticLoad =
                            OptimisticMediationLoad.isFlagEnabled(optimisticLoadEnabled);
                    Log.i(TAG, "applovin_optimistic_load=" + applovinOptimisticLoad);
                    // Success is reported only from inside this flag callback, after
                    // applovinOptimisticLoad is assigned, so loads started once AppLovin sees the
                    // adapter as initialized read the fetched value.
                    listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, "");
                    return Unit.INSTANCE;
                });
            } else if (initResult instanceof InitFailure) {
                InitFailure failure = (InitFailure) initResult;
                listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                        failure.getError());
            } else {
                listener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_UNKNOWN,
                        "unknown error");
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public String getSdkVersion() {
        return SolriviaMobile.getVERSION();
    }

    @Override
    public String getAdapterVersion() {
        return "3.0.2";
    }

    @Override
    public void onDestroy() {
        // Set before the cleanup is posted, so later loads and callbacks see it and report failure
        // instead of a loaded ad.
        destroyed = true; // callbacks arriving after this point are rejected
        Log.i(TAG, "SolriviaMediationAdapter onDestroy");
        // Must run on main thread; same as loads.
        UIThread.runOnUiThread(() -> {
            for (Object bannerEntry : bannerViewMap.entrySet()) {
                Map.Entry entry = (Map.Entry) bannerEntry;
                BannerView banner = (BannerView) entry.getValue();
                // Each destroy goes through destroySafely, so one throwing ad does not stop the
                // remaining ads from being destroyed or the maps from being cleared.
                destroySafely("BannerView", banner::destroy);
            }
            bannerViewMap.clear();

            for (Object interstitialEntry : interstitialAdMap.entrySet()) {
                Map.Entry entry = (Map.Entry) interstitialEntry;
                InterstitialAd interstitial = (InterstitialAd) entry.getValue();
                destroySafely("InterstitialAd", interstitial::destroy);
            }
            interstitialAdMap.clear();

            for (Object rewardedEntry : rewardedAdMap.entrySet()) {
                Map.Entry entry = (Map.Entry) rewardedEntry;
                RewardedAd rewarded = (RewardedAd) entry.getValue();
                destroySafely("RewardedAd", rewarded::destroy);
            }
            rewardedAdMap.clear();
        });
    }

    private LoadParams getLoadParams(MaxAdapterResponseParameters parameters) {
        return getLoadParams(parameters, null);
    }

    private LoadParams getLoadParams(
            MaxAdapterResponseParameters parameters, MaxAdFormat adFormat) {
        // Privacy params are pushed to the SDK only once it is initialized. Before that, loads go
        // ahead with only the LoadParams built below.
        if (SolriviaMobile.isInitialized()) {
            InitParams currentInitParams = initParams;
            // AppLovin's consent values are combined through withOverlay with the privacy params
            // given to setInitParams, when those were set.
            SolriviaMobile.setPrivacyParams(
                    LoadParamsBuilder.buildPrivacyParams(parameters)
                            .withOverlay(currentInitParams != null
                                    ? currentInitParams.getPrivacyParams()
                                    : null));
        } else {
            Log.w(SolriviaMediationAdapter.class.getSimpleName(),
                    "AppLovin privacy update skipped: SolriviaMobile is not initialized.");
        }

        return LoadParamsBuilder.build(parameters, adFormat);
    }

    /**
     * Builds the extra info passed with every loaded event.
     */
    private Bundle createExtraInfo(ResponseData responseData, String placementId) {
        Bundle extraInfo = new Bundle();

        // Without a response only placement_id is set, and that value may itself be null.
        if (responseData != null) {
            String requestId = responseData.getRequestId();
            String bidId = responseData.getBidId();

            extraInfo.putString("request_id", requestId);
            extraInfo.putString("bid_id", bidId);
            // Joins both ids with "|": request "r1" and bid "b7" give "r1|b7". A null id appears
            // as the text "null".
            extraInfo.putString("creative_id", requestId + "|" + bidId);
        }

        extraInfo.putString("placement_id", placementId);
        return extraInfo;
    }

    /**
     * Sends a diagnostics event tagged with the AppLovin plugin name and the ad format, such as
     * "banner".
     */
    private static void logAdapterCall(String eventId, String format) {
        Map params = new HashMap();
        params.put("mediation", SdkPlugin.APPLOVIN.getPluginName());
        params.put("format", format);
        SolriviaMobile.sendEvent(eventId, params, LogSource.APPLOVIN_ADAPTER);
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat adFormat,
                             Activity activity, MaxAdViewAdapterListener listener) {
        Log.i(TAG, "SolriviaMediationAdapter loadAdViewAd");

        String placementId = parameters.getThirdPartyAdPlacementId();
        logAdapterCall("adapter-load", "banner");

        UIThread.runOnUiThread(() -> {
            if (destroyed) {
                logAdapterCall("adapter-load-rejected", "banner");
                listener.onAdViewAdLoadFailed(adapterDestroyedError());
                return;
            }
            // Placement id may be null; use a stable key.
            String mapKey = placementId != null ? placementId : "<default>";

            // At most one banner per key: a reload destroys the previous banner before its
            // replacement is created.
            BannerView existingBanner = (BannerView) bannerViewMap.get(mapKey);
            if (existingBanner != null) {
                existingBanner.destroy();
                bannerViewMap.remove(mapKey);
            }

            // The banner is requested at exactly the width and height of the AppLovin format.
            AppLovinSdkUtils.Size size = adFormat.getSize();
            AdSize adSize = new AdSize(size.getWidth(), size.getHeight());

            // UI ops (addView, etc.) must run on main thread; we're inside UIThread.runOnUiThread.
            Context context = contextFrom(activity, getApplicationContext());

            BannerView bannerView = new BannerView(context);
            // Stored in the map before load, so onDestroy can reach the banner while its load is
            // still in flight.
            bannerViewMap.put(mapKey, bannerView);

            bannerView.setOnClicked(() -> {
                        listener.onAdViewAdClicked();
                        return Unit.INSTANCE;
                    }
            );

            bannerView.setOnDisplayed(() -> {
                        listener.onAdViewAdDisplayed();
                        return Unit.INSTANCE;
                    }
            );

            bannerView.setOnClosed(() -> {
                        listener.onAdViewAdHidden();
                        return Unit.INSTANCE;
                    }
            );

            // After destroy, failures are only logged; the listener is not called.
            bannerView.setOnFailed(error -> {
                        if (destroyed) {
                            logAdapterCall("adapter-load-rejected", "banner");
                            return Unit.INSTANCE;
                        }
                        listener.onAdViewAdDisplayFailed(new MaxAdapterError(
                                MaxAdapterError.AD_DISPLAY_FAILED, 99002, error));
                        return Unit.INSTANCE;
                    }
            );

            // The flag is copied once per load, so a flag update arriving mid-load cannot make
            // this load's bid callback and creative-loaded callback use different modes.
            final boolean optimisticLoad = applovinOptimisticLoad;
            // One-element array because the lambdas below can only capture effectively final
            // locals. The bid callback stores its response here so the creative-loaded path can
            // report the same request and bid ids. It stays null if the creative loads first, and
            // createExtraInfo then adds only placement_id.
            final ResponseData[] pendingOptimisticResponse = new ResponseData[1];

            // SDK-loaded callback (used in optimistic mode).
            bannerView.setOnLoaded(() -> {
                if (destroyed) {
                    // Even after destroy, the creative-loaded event goes through
                    // OptimisticMediationLoad with the same flag, so the rejection takes the same
                    // path a success would.
                    OptimisticMediationLoad.onCreativeLoaded(
                            optimisticLoad,
                            () -> {
                                logAdapterCall("adapter-load-rejected", "banner");
                                listener.onAdViewAdLoadFailed(adapterDestroyedError());
                            });
                    return Unit.INSTANCE;
                }
                // Same loaded report as the one passed to onBidSuccess below, built from the
                // stored bid response instead of a local one.
                OptimisticMediationLoad.onCreativeLoaded(
                        optimisticLoad,
                        () -> listener.onAdViewAdLoaded(
                                bannerView,
                                createExtraInfo(
                                        pendingOptimisticResponse[0], placementId)));
                return Unit.INSTANCE;
            });

            LoadParams loadParams = getLoadParams(parameters, adFormat);
            bannerView.load(adSize, loadParams, result -> {
                // A bid result that arrives after onDestroy becomes a load failure, so AppLovin
                // never receives an ad from a destroyed adapter.
                if (destroyed) {
                    logAdapterCall("adapter-load-rejected", "banner");
                    listener.onAdViewAdLoadFailed(adapterDestroyedError());
                    return Unit.INSTANCE;
                }
                if (result instanceof BannerLoadSuccess) {
                    BannerLoadSuccess successResult = (BannerLoadSuccess) result;
                    ResponseData responseData = successResult.getResponseData();
                    pendingOptimisticResponse[0] = responseData;
                    Log.i(TAG, "SolriviaMediationAdapter Banner bid success optimistic_load="
                            + optimisticLoad);
                    OptimisticMediationLoad.onBidSuccess(
                            optimisticLoad,
                            () -> listener.onAdViewAdLoaded(
                                    bannerView,
                                    createExtraInfo(responseData, placementId)));
                } else {
                    final String errorMessage = result instanceof BannerLoadFailure
                            ? ((BannerLoadFailure) result).getError()
                            : "Error on load";

                    // Destroy errors are caught and reported, so the load-failed notification
                    // below still goes out.
                    destroySafely("BannerView", bannerView::destroy);
                    // This callback may run after a newer load for the same key has put its own
                    // banner in the map; removeIfSame leaves that newer banner in place.
                    removeIfSame(bannerViewMap, mapKey, bannerView);

                    listener.onAdViewAdLoadFailed(new MaxAdapterError(
                            MaxAdapterError.NO_FILL, 99001, errorMessage));
                }
                return Unit.INSTANCE;
            });
        });
    }

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters parameters,
                                   Activity activity,
                                   MaxInterstitialAdapterListener listener) {
        Log.i(TAG, "SolriviaMediationAdapter loadInterstitialAd");
        logAdapterCall("adapter-load", "interstitial");

        UIThread.runOnUiThread(() -> {
            if (destroyed) {
                logAdapterCall("adapter-load-rejected", "interstitial");
                listener.onInterstitialAdLoadFailed(adapterDestroyedError());
                return;
            }
            // Placement id may be null; use a stable key.
            String thirdPartyAdPlacementId = parameters.getThirdPartyAdPlacementId();
            String mapKey = thirdPartyAdPlacementId != null ? thirdPartyAdPlacementId : "<default>";
            InterstitialAd oldInterstitialAd = (InterstitialAd) interstitialAdMap.get(mapKey);
            // Reloading the same placement destroys the earlier interstitial first, so only the
            // newest one can be shown.
            if (oldInterstitialAd != null) {
                oldInterstitialAd.destroy();
                interstitialAdMap.remove(mapKey);
            }

            // UI ops must run on main thread; we're inside UIThread.runOnUiThread.
            Context context = contextFrom(activity, getApplicationContext());

            InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAdMap.put(mapKey, interstitialAd);

            // Load-time failure handler; showInterstitialAd replaces it with a display-failure
            // handler.
            interstitialAd.setOnFailed(error -> {
                if (destroyed) {
                    logAdapterCall("adapter-load-rejected", "interstitial");
                    return Unit.INSTANCE;
                }
                listener.onInterstitialAdLoadFailed(new MaxAdapterError(MaxAdapterError.INVALID_LOAD_STATE, 99000, error));
                return Unit.INSTANCE;
            });

            final boolean optimisticLoad = applovinOptimisticLoad;
            final ResponseData[] pendingOptimisticResponse = new ResponseData[1];

            // SDK-loaded callback (used in optimistic mode).
            interstitialAd.setOnLoaded(() -> {
                if (destroyed) {
                    OptimisticMediationLoad.onCreativeLoaded(
                            optimisticLoad,
                            () -> {
                                logAdapterCall("adapter-load-rejected", "interstitial");
                                listener.onInterstitialAdLoadFailed(adapterDestroyedError());
                            });
                    return Unit.INSTANCE;
                }
                OptimisticMediationLoad.onCreativeLoaded(
                        optimisticLoad,
                        () -> listener.onInterstitialAdLoaded(
                                createExtraInfo(
                                        pendingOptimisticResponse[0], thirdPartyAdPlacementId)));
                return Unit.INSTANCE;
            });

            interstitialAd.load(
                    getLoadParams(parameters),
                    loadResult -> {
                        if (destroyed) {
                            logAdapterCall("adapter-load-rejected", "interstitial");
                            listener.onInterstitialAdLoadFailed(adapterDestroyedError());
                            return Unit.INSTANCE;
                        }
                        if (loadResult instanceof InterstitialLoadSuccess) {
                            InterstitialLoadSuccess successResult = (InterstitialLoadSuccess) loadResult;
                            ResponseData responseData = successResult.getResponseData();
                            pendingOptimisticResponse[0] = responseData;
                            Log.i(TAG,
                                    "SolriviaMediationAdapter Interstitial bid success optimistic_load="
                                            + optimisticLoad);
                            OptimisticMediationLoad.onBidSuccess(
                                    optimisticLoad,
                                    () -> listener.onInterstitialAdLoaded(
                                            createExtraInfo(responseData, thirdPartyAdPlacementId)));
                        } else {
                            final String errorMessage = loadResult instanceof InterstitialLoadFailure
                                    ? ((InterstitialLoadFailure) loadResult).getError()
                                    : "Error on load";
                            // As with banners, destroy errors are reported, and the entry is
                            // removed only if no newer load has replaced it.
                            destroySafely("InterstitialAd", interstitialAd::destroy);
                            removeIfSame(interstitialAdMap, mapKey, interstitialAd);

                            listener.onInterstitialAdLoadFailed(new MaxAdapterError(MaxAdapterError.NO_FILL, 99001, errorMessage));
                        }
                        return Unit.INSTANCE;
                    }
            );
        });
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters parameters,
                                   Activity activity,
                                   MaxInterstitialAdapterListener listener) {
        Log.i(TAG, "SolriviaMediationAdapter showInterstitialAd");
        logAdapterCall("adapter-show", "interstitial");

        UIThread.runOnUiThread(() -> {
            String thirdPartyAdPlacementId = parameters.getThirdPartyAdPlacementId();
            String mapKey = thirdPartyAdPlacementId != null ? thirdPartyAdPlacementId : "<default>";
            InterstitialAd interstitialAd = (InterstitialAd) interstitialAdMap.get(mapKey);

            // A missing entry (never loaded, load failed, or cleared by onDestroy) or a destroyed
            // adapter is reported as AD_NOT_READY.
            if (interstitialAd != null && !destroyed) {
                interstitialAd.setOnDisplayed(() -> {
                    listener.onInterstitialAdDisplayed();
                    return Unit.INSTANCE;
                });

                // Replaces the failure handler set at load time. Once show has been called,
                // failures reach AppLovin as display failures with AD_DISPLAY_FAILED, not as load
                // failures.
                interstitialAd.setOnFailed(error -> {
                    if (destroyed) {
                        logAdapterCall("adapter-load-rejected", "interstitial");
                        return Unit.INSTANCE;
                    }
                    listener.onInterstitialAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED, 99002, error));
                    return Unit.INSTANCE;
                });

                interstitialAd.setOnClicked(() -> {
                    listener.onInterstitialAdClicked();
                    return Unit.INSTANCE;
                });

                interstitialAd.setOnClosed(() -> {
                    listener.onInterstitialAdHidden();
                    return Unit.INSTANCE;
                });

                interstitialAd.show();
            } else {
                listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
            }
        });
    }

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters parameters,
                               Activity activity,
                               MaxRewardedAdapterListener listener) {
        Log.i(TAG, "SolriviaMediationAdapter loadRewardedAd");
        logAdapterCall("adapter-load", "rewarded");

        UIThread.runOnUiThread(() -> {
            if (destroyed) {
                logAdapterCall("adapter-load-rejected", "rewarded");
                listener.onRewardedAdLoadFailed(adapterDestroyedError());
                return;
            }
            // Placement id may be null; use a stable key.
            String thirdPartyAdPlacementId = parameters.getThirdPartyAdPlacementId();
            String mapKey = thirdPartyAdPlacementId != null ? thirdPartyAdPlacementId : "<default>";
            RewardedAd oldRewardedAd = (RewardedAd) rewardedAdMap.get(mapKey);
            if (oldRewardedAd != null) {
                oldRewardedAd.destroy();
                rewardedAdMap.remove(mapKey);
            }

            // UI ops must run on main thread; we're inside UIThread.runOnUiThread.
            Context context = contextFrom(activity, getApplicationContext());

            RewardedAd rewardedAd = new RewardedAd(context);
            rewardedAdMap.put(mapKey, rewardedAd);

            rewardedAd.setOnFailed(error -> {
                if (destroyed) {
                    logAdapterCall("adapter-load-rejected", "rewarded");
                    return Unit.INSTANCE;
                }
                listener.onRewardedAdLoadFailed(new MaxAdapterError(MaxAdapterError.INVALID_LOAD_STATE, 99000, error));
                return Unit.INSTANCE;
            });

            final boolean optimisticLoad = applovinOptimisticLoad;
            final ResponseData[] pendingOptimisticResponse = new ResponseData[1];

            // SDK-loaded callback (used in optimistic mode).
            rewardedAd.setOnLoaded(() -> {
                if (destroyed) {
                    OptimisticMediationLoad.onCreativeLoaded(
                            optimisticLoad,
                            () -> {
                                logAdapterCall("adapter-load-rejected", "rewarded");
                                listener.onRewardedAdLoadFailed(adapterDestroyedError());
                            });
                    return Unit.INSTANCE;
                }
                OptimisticMediationLoad.onCreativeLoaded(
                        optimisticLoad,
                        () -> listener.onRewardedAdLoaded(createExtraInfo(pendingOptimisticResponse[0], thirdPartyAdPlacementId)));
                return Unit.INSTANCE;
            });

            rewardedAd.load(getLoadParams(parameters), loadResult -> {
                        if (destroyed) {
                            logAdapterCall("adapter-load-rejected", "rewarded");
                            listener.onRewardedAdLoadFailed(adapterDestroyedError());
                            return Unit.INSTANCE;
                        }
                        if (loadResult instanceof InterstitialLoadSuccess) {
                            InterstitialLoadSuccess successResult = (InterstitialLoadSuccess) loadResult;
                            ResponseData responseData = successResult.getResponseData();
                            pendingOptimisticResponse[0] = responseData;
                            Log.i(TAG,
                                    "SolriviaMediationAdapter Rewarded bid success optimistic_load="
                                            + optimisticLoad);
                            OptimisticMediationLoad.onBidSuccess(
                                    optimisticLoad,
                                    () -> listener.onRewardedAdLoaded(
                                            createExtraInfo(responseData, thirdPartyAdPlacementId)));
                        } else {
                            final String errorMessage = loadResult instanceof InterstitialLoadFailure
                                    ? ((InterstitialLoadFailure) loadResult).getError()
                                    : "Error on load";
                            destroySafely("RewardedAd", rewardedAd::destroy);
                            removeIfSame(rewardedAdMap, mapKey, rewardedAd);

                            listener.onRewardedAdLoadFailed(new MaxAdapterError(MaxAdapterError.NO_FILL, 99001, errorMessage));
                        }
                        return Unit.INSTANCE;
                    }
            );
        });
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters parameters,
                               Activity activity,
                               MaxRewardedAdapterListener listener) {
        Log.i(TAG, "SolriviaMediationAdapter showRewardedAd");
        logAdapterCall("adapter-show", "rewarded");

        UIThread.runOnUiThread(() -> {
            String thirdPartyAdPlacementId = parameters.getThirdPartyAdPlacementId();
            String mapKey = thirdPartyAdPlacementId != null ? thirdPartyAdPlacementId : "<default>";
            RewardedAd rewardedAd = (RewardedAd) rewardedAdMap.get(mapKey);

            // A missing entry or a destroyed adapter is reported as AD_NOT_READY.
            if (rewardedAd != null && !destroyed) {
                rewardedAd.setOnDisplayed(() -> {
                    listener.onRewardedAdDisplayed();
                    return Unit.INSTANCE;
                });

                // Replaces the load-time failure handler, so failures after show are reported as
                // display failures.
                rewardedAd.setOnFailed(error -> {
                    if (destroyed) {
                        logAdapterCall("adapter-load-rejected", "rewarded");
                        return Unit.INSTANCE;
                    }
                    listener.onRewardedAdDisplayFailed(new MaxAdapterError(MaxAdapterError.AD_DISPLAY_FAILED, 99002, error));
                    return Unit.INSTANCE;
                });

                rewardedAd.setOnClicked(() -> {
                    listener.onRewardedAdClicked();
                    return Unit.INSTANCE;
                });

                rewardedAd.setOnClosed(() -> {
                    listener.onRewardedAdHidden();
                    return Unit.INSTANCE;
                });

                rewardedAd.setOnRewarded(() -> {
                    listener.onUserRewarded(new MaxReward() {
                        public int getAmount() {
                            return 0;
                        }

                        public String getLabel() {
                            return "";
                        }
                    });
                    return Unit.INSTANCE;
                });

                rewardedAd.show();
            } else {
                listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY);
            }
        });
    }
}
