/*
 * Builds an interstitial ad from a Context, of which only the application context is passed on.
 * The public constructor makes one device-data service, web-view channel and view controller. The
 * private constructor hands those same instances both to the base class and to the session that
 * buildSession assembles, so the base's dialog, the JS modules and the per-ad engine all work over
 * one channel and one controller.
 */
package com.solrivia.mobile.interstitialads

import android.content.Context
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.js.AdModuleSet
import com.solrivia.mobile.js.AdSessionHandle
import com.solrivia.mobile.js.PerAdEngineFactory
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel

/**
 * Public entry point for the interstitial ad format: [InterstitialAdBase] with the
 * [AndroidAdDialog] dialog and a per-instance session whose `createEngine` routes through
 * [PerAdEngineFactory], as the rewarded format builds them.
 */
public class InterstitialAd private constructor(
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
     * buildSession lives in the companion because the session is built inside the
     * superclass-constructor call, before the instance exists, where no instance member can be
     * called.
     */
    private companion object {
        fun buildSession(
            app: Context,
            deviceDataService: DeviceDataService,
            webViewChannel: DefaultWebViewChannel,
            adViewController: AdViewController,
        ): AdSessionHandle {
            // The module set gets its own AndroidAdDialog, wrapped in DefaultAdDialog, on the same
            // channel as the base's dialog; the store-kit and attribution modules do nothing.
            val moduleSet = AdModuleSet(
                adDialog = DefaultAdDialog(AndroidAdDialog(app, webViewChannel)),
                adViewController = adViewController,
                webViewChannel = webViewChannel,
                storeKit = NoOpStoreKit(),
                adAttributionKit = NoOpAdAttributionKit(),
            )
            // The factory runs only when the session calls it, and passes its argument on to
            // PerAdEngineFactory together with the application context and the same device-data
            // service.
            return AdSessionHandle(
                modules = moduleSet,
                ownEngineFactory = { given -> PerAdEngineFactory.create(app, given, deviceDataService) },
            )
        }
    }

    /**
     * Each InterstitialAd gets a fresh channel and controller, and InitParamsHolder.sdkPlugin is
     * read once, here, when the ad is constructed.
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
}
