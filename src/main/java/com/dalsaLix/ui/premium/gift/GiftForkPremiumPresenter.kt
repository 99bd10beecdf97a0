/*
 * Loads giftable premium plans from billing and turns them into gift tiers for the premium gift
 * bottom sheet, then starts either a purchase or a bot gifting flow for the chosen tier.
 * onFirstViewAttach triggers the load, and the loaded plans are kept so a chosen tier can be
 * matched back to its plan by duration, which each tier carries in store_product. Until the load
 * has succeeded, or after it fails, the lookup finds no plan, and null is passed to the manager.
 */
package com.dalsaLix.ui.premium.gift

import com.dalsaLix.billing.data.manager.PremiumBillingManager
import com.dalsaLix.billing.domain.model.premium.PremiumPaymentPlan
import com.dalsaLix.manager.premium.GiftForkPremiumManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.helper.ForkPremiumHelper
import moxy.InjectViewState
import org.telegram.tgnet.TLRPC
import org.telegram.ui.Components.Premium.GiftPremiumBottomSheet

@InjectViewState
class GiftForkPremiumPresenter(
	private val user: TLRPC.User,
	private val billingManager: PremiumBillingManager,
	private val schedulersProvider: SchedulersProvider,
	private val resourceManager: ResourceManager,
) : BasePresenter<GiftForkPremiumView>() {

	private var paymentPlans: List<PremiumPaymentPlan> = emptyList()

	fun startPremiumGiftPurchaseFlow(tier: GiftPremiumBottomSheet.GiftTier?) {
		GiftForkPremiumManager.startPremiumGiftPurchaseFlow(
			paymentPlans.find { it.duration == tier?.giftOption?.store_product },
			user
		) {
			// Closes the screen whenever the manager invokes this callback.
			viewState.finishScreen()
		}
	}

	fun startGiftBotFlow(tier: GiftPremiumBottomSheet.GiftTier?) {
		GiftForkPremiumManager.startGiftBotFlow(
			paymentPlans.find { it.duration == tier?.giftOption?.store_product },
			user
		)
	}

	override fun onFirstViewAttach() {
		ForkPremiumHelper.isForkPremiumDisplaying = true
		loadGiftTiers()
	}

	private fun loadGiftTiers() {
		autoDispose(billingManager.loadGifts()
			.observeOn(schedulersProvider.ui())
			.subscribe({ result ->
				when (result) {
					is Result.Success -> {
						paymentPlans = result.data
						// Sorted longest plan first, and plans without an availableProduct are
						// dropped, so there can be fewer tiers than paymentPlans.
						val tiers = result.data
							.sortedByDescending { it.monthsCount }
							.mapNotNull { plan ->
								plan.availableProduct?.let { product ->
									GiftPremiumBottomSheet.GiftTier(
										TLRPC.TL_premiumGiftOption().apply {
											amount = product.priceMicro
											months = plan.monthsCount
											currency = product.currency
											store_product = plan.duration
										},
										null
									).apply {
										googlePlayProductDetails = plan.storeProduct?.productDetails
									}
								}
							}
						viewState.onGiftTiersLoaded(tiers)
					}
					is Result.Error -> {
						viewState.showErrorToast(result, resourceManager)
						// An empty list is still delivered, so the view gets a result even on
						// failure.
						viewState.onGiftTiersLoaded(emptyList())
					}
					is Result.Loading -> Unit
				}
			}, { e ->
				timberErr(e)
			}))
	}
}
