/*
 * Formats a price-race entry as "<key type>: <origin>", with both enum names lowercased under
 * Locale.US.
 */
package com.dalsaLix.manager.ads.helper.reward.flow

import java.util.Locale

internal val RewardedFlowPriceRaceFormatter = { entry: FullscreenPriceRace.Entry ->
    "${entry.key.type.name.lowercase(Locale.US)}: ${entry.origin.name.lowercase(Locale.US)}"
}
