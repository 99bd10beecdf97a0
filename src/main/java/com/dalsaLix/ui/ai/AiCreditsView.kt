/*
 * The commands the presenter sends to its screen; the Moxy strategy on each decides whether it is
 * replayed.
 */
package com.dalsaLix.ui.ai

import com.dalsaLix.storage.domain.model.ai.AiCreditsAltPaymentData
import java.util.ArrayList
import org.telegram.tgnet.tl.TL_stars
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * What the presenter asks of its screen.
 */
interface AiCreditsView : BaseView {

    /**
     * OneExecution runs the command once and does not replay it to a view that attaches later.
     */
    @OneExecution
    fun showPurchaseSuccessBulletin(message: String)

    @OneExecution
    fun showPurchaseErrorBulletin(message: String)

    @OneExecution
    fun startAlternativePaymentFlow(data: AiCreditsAltPaymentData)

    /**
     * AddToEndSingle keeps only the latest call of each render and replays it on reattach.
     */
    @AddToEndSingle
    fun renderAiCreditsOptions(items: ArrayList<TL_stars.TL_starsTopupOption>)

    @AddToEndSingle
    fun renderAiCreditsBalance(balanceText: String)
}
