/*
 * Models a subscribe button as active with a title and optional subtitle, loading, or hidden.
 */
package com.dalsaLix.model.premium

sealed class PremiumSubscribeButtonState {

    class Active(val title: String, val subtitle: String? = null): PremiumSubscribeButtonState()
    object Loading: PremiumSubscribeButtonState()
    object Hidden: PremiumSubscribeButtonState()
}
