/*
 * Wraps the shared interstitial base in a rewarded format. The public constructor creates the
 * device data service, web view channel and view controller, and the private constructor passes
 * them both to the base class and to a companion-built session, so both share one channel and
 * controller. Reward delivery rides on the close callback: assigning onRewarded or onClosed
 * installs one closure that runs the reward hook before the close hook.
 */
package com.solrivia.mobile.rewardedads

import android.content.Context
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.interstitialads.InterstitialAdBase
import com.solrivia.mobile.js.AdModuleSet
import com.solrivia.mobile.js.AdSessionHandle
import com.solrivia.mobile.js.PerAdEngineFactory
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel

/**
 * Public entry point for the rewarded ad format.
 *
 * Uses the [AndroidAdDialog] dialog and assembles a per-instance session
 * whose `createEngine` routes through [PerAdEngineFactory].
 */
public class RewardedAd private constructor(
    context: Context,
    deviceDataService: DeviceDataService,
    webViewChannel: DefaultWebViewChannel,
    adViewController: AdViewController,
) : InterstitialAdBase(
    adDialog = AndroidAdDialog(context.applicationContext, webViewChannel),
    adViewController = adViewController,
    deviceDataService = deviceDataService,
    session = buildSession(context.applicationContext, deviceDataService, webViewChannel, adViewController),
    testModeHelper = AndroidTestModeHelper(),
    clickManager = AndroidClickManager(context.applicationContext),
) {

    /**
     * Kept in the companion because the session is built while the base-class constructor
     * arguments are evaluated, before any instance member can be used.
     */
    private companion object {
        fun buildSession(
            app: Context,
            deviceDataService: DeviceDataService,
            webViewChannel: DefaultWebViewChannel,
            adViewController: AdViewController,
        ): AdSessionHandle {
            // Builds a second AndroidAdDialog, wrapped in DefaultAdDialog and distinct from the
            // one given to the base class, while the channel and controller are the same objects.
            val moduleSet = AdModuleSet(
                adDialog = DefaultAdDialog(AndroidAdDialog(app, webViewChannel)),
                adViewController = adViewController,
                webViewChannel = webViewChannel,
                // No-op store kit and attribution kit.
                storeKit = NoOpStoreKit(),
                adAttributionKit = NoOpAdAttributionKit(),
            )
            // The factory captures the application context and device data service, and passes
            // through whatever value the session hands it.
            return AdSessionHandle(
                modules = moduleSet,
                ownEngineFactory = { given -> PerAdEngineFactory.create(app, given, deviceDataService) },
            )
        }
    }

    /**
     * Reads InitParamsHolder.sdkPlugin once, at construction, and gives the device data service
     * the application context rather than the caller's.
     */
    public constructor(context: Context) : this(
        context = context,
        deviceDataService = AndroidDeviceDataService(
            context.applicationContext,
            InitParamsHolder.sdkPlugin,
        ),
        webViewChannel = DefaultWebViewChannel(),
        adViewController = AdViewController(),
    )

    /** Always true for rewarded ads. */
    override fun isRewarded(): Boolean = true

    /** Invoked when a rewarded ad closes, before [onClosed]. */
    public var onRewarded: (() -> Unit)? = null
        set(value) {
            field = value
            // Fold the user-supplied reward hook into the close callback so it
            // fires before onClosed.
            super.onClosed = _onClosedRewarded
        }

    /**
     * Reads both hooks when invoked, not when built, so later reassignment takes effect; setting
     * onClosed and then onRewarded still runs the reward first and the close second.
     */
    private val _onClosedRewarded: () -> Unit = {
        onRewarded?.invoke()
        _onClosed?.invoke()
    }

    // Override `var onClosed` so external assignments get folded into `_onClosedRewarded`.
    private var _onClosed: (() -> Unit)? = null
    /**
     * Once either hook is set, the getter returns the combined closure, not the value assigned;
     * assigning null still installs it, so onRewarded alone keeps firing.
     */
    override var onClosed: (() -> Unit)?
        get() = super.onClosed
        set(value) {
            _onClosed = value
            super.onClosed = _onClosedRewarded
        }
}
