package com.solrivia.mobile.js

import com.solrivia.mobile.js.modules.AdAttributionKit
import com.solrivia.mobile.js.modules.AdDialogModule
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.ClosableModule
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.StoreKit

/**
 * The module instances of one ad session, held by its [AdSessionHandle].
 *
 * @property adDialog The modal dialog the ad surfaces through.
 * @property adViewController The per-ad view controller, or null when the ad has none.
 * @property webViewChannel This ad's WebView channel; under the shared engine its JS root is
 * bound to the session's instance root by [AdSessionHandle].
 * @property storeKit The `storeKit` module instance.
 * @property adAttributionKit The `adAttributionKit` module instance.
 */
class AdModuleSet(
    val adDialog: AdDialogModule,
    val adViewController: AdViewController?,
    val webViewChannel: DefaultWebViewChannel,
    val storeKit: StoreKit,
    val adAttributionKit: AdAttributionKit,
) {
    /**
     * Closes the channel, then the dialog if it is a [ClosableModule]. Each step runs in
     * runCatching so one failure cannot skip the rest.
     *
     * [adViewController], [storeKit] and [adAttributionKit] are not closed here.
     */
    fun close() {
        // Failures are dropped, neither rethrown nor logged. The channel closes before the dialog.
        // A dialog that is not a ClosableModule is skipped. Whether a second close() is harmless
        // depends on each module's own close.
        listOf<() -> Unit>(
            { webViewChannel.close() },
            { (adDialog as? ClosableModule)?.close() },
        ).forEach { step ->
            runCatching { step() }
        }
    }
}
