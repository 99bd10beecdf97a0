package com.dalsaLix.ui.ai

import android.app.Activity
import com.dalsaLix.billing.data.manager.AiCreditsBillingManager
import com.dalsaLix.billing.domain.model.PurchaseData
import com.dalsaLix.billing.domain.model.PurchaseResult
import com.dalsaLix.billing.domain.model.ai.AiCreditsPaymentPlan
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import moxy.InjectViewState
import org.telegram.messenger.R
import org.telegram.tgnet.tl.TL_stars

/**
 * AI credits for sale in the store: shows the store's packs and buys the one picked. [changeTab]
 * tells the screen to open on the credits tab.
 */
@InjectViewState
class AiCreditsPurchasePresenter(
    val changeTab: Boolean,
    private val billingManager: AiCreditsBillingManager,
    private val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider,
) : BasePresenter<AiCreditsView>() {

    private var paymentPlans: List<AiCreditsPaymentPlan> = emptyList()

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        loadOptions()
    }

    fun loadOptions() {
        billingManager.loadPurchaseOptions()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> {
                        paymentPlans = result.data
                        viewState.renderAiCreditsOptions(ArrayList(result.data.map { plan ->
                            TL_stars.TL_starsTopupOption().apply {
                                stars = plan.creditsCount
                                currency = plan.storeProduct.currency
                                // Store prices are in micros; the option holds minor units.
                                amount = plan.storeProduct.priceMicro / 10_000
                            }
                        }))
                    }
                    is Result.Error -> viewState.showPurchaseErrorBulletin(result.error.getMessage(resourceManager))
                    else -> Unit
                }
            }
            .autoDispose()
    }

    fun onOptionClick(activity: Activity?, option: TL_stars.TL_starsTopupOption) {
        val plan = paymentPlans.firstOrNull { it.creditsCount == option.stars } ?: return
        billingManager.launchBillingFlow(activity, PurchaseData.OneTimePurchase(plan.storeProduct))
            .observeOn(schedulersProvider.ui())
            .doOnSubscribe { viewState.showLoadingDialog(true, disposable = it) }
            .subscribeWithErrorHandle(viewState) { result ->
                viewState.showLoadingDialog(false)
                when (result) {
                    is PurchaseResult.Success ->
                        viewState.showPurchaseSuccessBulletin(resourceManager.getString(R.string.fork_premium_purchase_success))
                    is PurchaseResult.Error -> viewState.showPurchaseErrorBulletin(
                        result.verificationError?.getMessage(resourceManager)
                            ?: resourceManager.getString(R.string.fork_premium_purchase_error_common)
                    )
                }
            }
            .autoDispose()
    }
}
