/*
 * Turns a picked user into the gift sheet's input. It shows loading, loads the gift plans through
 * premiumBillingManager and receives the result on the UI scheduler. It then builds one TLRPC gift
 * option, for a single user, per plan that has a store product, and sends the user, the options
 * and the raw plans to the view, or an error text.
 */
package com.dalsaLix.ui.premium.gift.user

import com.dalsaLix.billing.data.manager.PremiumBillingManager
import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import moxy.InjectViewState
import org.telegram.tgnet.TLRPC

/**
 * Picking whom to give fork premium: for the user picked, loads the gift plans of the store and
 * hands them on as the messenger's gift options.
 */
@InjectViewState
class GiftForkUserSelectorPresenter(
    private val premiumBillingManager: PremiumBillingManager,
    private val premiumInteractor: PremiumInteractor,
    private val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider,
) : BasePresenter<GiftForkUserSelectorView>() {

    fun onUserSelected(user: TLRPC.User) {
        viewState.showLoading(true)
        premiumBillingManager.loadGifts()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                viewState.showLoading(false)
                // Any Result other than Success or Error is ignored, and the loading indicator has
                // already been hidden by then.
                when (result) {
                    is Result.Success -> {
                        val plans = result.data
                        // Plans are sorted by months, longest first, and plans with no
                        // availableProduct are dropped. For example, plans of 1, 12 and 6 months
                        // with no product for the 6-month plan give options for 12 and then 1.
                        val tiers = plans.sortedByDescending { it.monthsCount }.mapNotNull { plan ->
                            plan.availableProduct?.let { product ->
                                TLRPC.TL_premiumGiftCodeOption().apply {
                                    users = 1
                                    months = plan.monthsCount
                                    currency = product.currency
                                    amount = product.priceMicro
                                    store_product = plan.duration
                                }
                            }
                        }
                        // plans is the unsorted, unfiltered list, so its order and size can differ
                        // from tiers.
                        viewState.showGiftForUser(user, tiers, plans)
                    }
                    is Result.Error -> viewState.showError(result.error.getMessage(resourceManager))
                    else -> Unit
                }
            }
            .autoDispose()
    }
}
