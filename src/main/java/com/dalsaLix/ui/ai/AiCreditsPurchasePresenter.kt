/*
 * Loads the AI credits balance and the store's credit packs for the view, and runs the purchase of
 * the pack that was tapped. Store packs are cached in paymentPlans and handed to the view as topup
 * options; if the store load fails, packs come from the backend interactor instead. A tap is
 * matched back to a cached plan by credits count: a match starts the store's one-time purchase,
 * and no match starts the alternative payment. Every stream is observed on the UI scheduler and
 * registered with autoDispose.
 */
package com.dalsaLix.ui.ai

import android.app.Activity
import com.dalsaLix.billing.data.manager.AiCreditsBillingManager
import com.dalsaLix.billing.domain.interactor.AiCreditsInteractor
import com.dalsaLix.billing.domain.model.PurchaseData
import com.dalsaLix.billing.domain.model.PurchaseResult
import com.dalsaLix.billing.domain.model.ai.AiCreditsPaymentPlan
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.helper.AiChatHelper
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import moxy.InjectViewState
import org.telegram.messenger.R
import org.telegram.tgnet.tl.TL_stars

/**
 * AI credits for sale: shows the balance and the store's packs and buys the one picked. Where the
 * store can't sell, the backend's packs are shown and bought through the alternative payment.
 * [changeTab] tells the screen to open on the credits tab.
 */
@InjectViewState
class AiCreditsPurchasePresenter(
    val changeTab: Boolean,
    private val billingManager: AiCreditsBillingManager,
    private val aiCreditsInteractor: AiCreditsInteractor,
    private val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider,
) : BasePresenter<AiCreditsView>() {

    /**
     * Empty until a store load succeeds; while it is empty, every tap goes to the alternative
     * payment.
     */
    private var paymentPlans: List<AiCreditsPaymentPlan> = emptyList()

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        AiChatHelper.getBalanceObservable()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { viewState.renderAiCreditsBalance(AiChatHelper.getFormattedCreditsBalanceText(it)) }
            .autoDispose()
        loadOptions()
    }

    /**
     * A Result.Error from the store falls through to the backend packs; any other result type
     * leaves the screen unchanged.
     */
    fun loadOptions() {
        billingManager.loadPurchaseOptions()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> {
                        paymentPlans = result.data
                        // Each plan becomes one option whose stars are its credits count. The
                        // integer division turns micros into minor units, for example 1,990,000
                        // into 199, and drops any remainder, so 1,995,000 also gives 199. If two
                        // plans share a credits count, a tap always matches the first.
                        viewState.renderAiCreditsOptions(ArrayList(result.data.map { plan ->
                            TL_stars.TL_starsTopupOption().apply {
                                stars = plan.creditsCount
                                currency = plan.storeProduct.currency
                                // Store prices are in micros; the option holds minor units.
                                amount = plan.storeProduct.priceMicro / 10_000
                            }
                        }))
                    }
                    is Result.Error -> loadAltPaymentOptions()
                    else -> Unit
                }
            }
            .autoDispose()
    }

    /**
     * Backend packs carry only a credits count, so their rows show no price. paymentPlans is not
     * touched here, so after a failed first store load it stays empty and every tap on these rows
     * leads to startAltPayment.
     */
    private fun loadAltPaymentOptions() {
        aiCreditsInteractor.getPurchaseOptions()
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(viewState) { result ->
                when (result) {
                    is Result.Success -> viewState.renderAiCreditsOptions(ArrayList(result.data.map { option ->
                        TL_stars.TL_starsTopupOption().apply { stars = option.credits }
                    }))
                    is Result.Error -> viewState.showPurchaseErrorBulletin(result.error.getMessage(resourceManager))
                    else -> Unit
                }
            }
            .autoDispose()
    }

    fun onOptionClick(activity: Activity?, option: TL_stars.TL_starsTopupOption) {
        // Matching is by credits count: an option with stars 500 buys the cached plan whose
        // creditsCount is 500, and with no such plan the alternative payment starts instead.
        val plan = paymentPlans.firstOrNull { it.creditsCount == option.stars } ?: return startAltPayment()
        // The spinner goes up on subscribe and comes down both in the result handler and in the
        // extra handler passed to subscribeWithErrorHandle.
        billingManager.launchBillingFlow(activity, PurchaseData.OneTimePurchase(plan.storeProduct))
            .observeOn(schedulersProvider.ui())
            .doOnSubscribe { viewState.showLoadingDialog(true, disposable = it) }
            .subscribeWithErrorHandle(viewState, { viewState.showLoadingDialog(false) }) { result ->
                viewState.showLoadingDialog(false)
                // A failed purchase shows the verification error's text when there is one, and the
                // common purchase error text otherwise.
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

    private fun startAltPayment() {
        // Cached payment data opens the bot at once with no spinner; only when it is missing is
        // the data fetched.
        AiChatHelper.getCreditsAltPaymentData()?.let { return viewState.startAlternativePaymentFlow(it) }
        AiChatHelper.getAltPaymentDataWithUpdateObservable()
            .observeOn(schedulersProvider.ui())
            .doOnSubscribe { viewState.showLoadingDialog(true, disposable = it) }
            .subscribeWithErrorHandle(viewState) { result ->
                viewState.showLoadingDialog(false)
                when (result) {
                    is Result.Success -> viewState.startAlternativePaymentFlow(result.data)
                    is Result.Error -> viewState.showPurchaseErrorBulletin(result.error.getMessage(resourceManager))
                    else -> Unit
                }
            }
            .autoDispose()
    }
}
