package com.solrivia.mobile.js

import com.solrivia.mobile.js.modules.AdAttributionKit
import com.solrivia.mobile.js.modules.AdDialogModule
import com.solrivia.mobile.js.modules.Application
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.js.modules.LocalStorageBase
import com.solrivia.mobile.js.modules.StoreKit
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService

/** The native modules the SDK's JS bundle calls, by their JS names. */
class JavaScriptModules(
    val appData: AppDataService,
    val network: Fetch,
    val deviceData: DeviceDataServiceModule,
    val adDialog: AdDialogModule,
    val storage: LocalStorageBase,
    val context: AndroidDeviceContextService,
    val application: Application,
    val webViewChannel: DefaultWebViewChannel,
    val installReferrer: StoreKit,
    val appAttribution: AdAttributionKit,
    val adSessionRegistry: AdSessionRegistry,
    val logger: LogService,
    val logContext: LogContext,
)
