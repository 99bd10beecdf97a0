/*
 * Shows the AI credits balance and the packs on sale inside a bottom sheet, and sends each tap on
 * a pack back to the presenter taken from Koin. The sheet attaches itself to that presenter when
 * it is built and detaches and destroys it on dismiss. In between, the presenter pushes balance
 * text, pack rows, bulletins, a spinner and the switch to the alternative payment bot, all onto
 * views this class owns.
 */
package com.dalsaLix.ui.ai

import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.storage.domain.model.ai.AiCreditsAltPaymentData
import io.reactivex.disposables.Disposable
import org.koin.core.parameter.parametersOf
import org.koin.java.KoinJavaComponent
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.tgnet.tl.TL_stars
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.Premium.PremiumSheets

/**
 * The AI credits purchase sheet that [AiCreditsPurchasePresenter] drives: the balance, the packs on
 * sale (a tap buys one), and the purchase's bulletins.
 */
class AiCreditsPurchaseBottomSheet(private val fragment: BaseFragment) : BottomSheet(fragment.parentActivity, false), AiCreditsView {

    /**
     * Resolved through Koin with false as its parameter; this sheet is its view from init until
     * dismiss.
     */
    private val presenter: AiCreditsPurchasePresenter =
        KoinJavaComponent.get(AiCreditsPurchasePresenter::class.java, null) { parametersOf(false) }
    private val root = FrameLayout(context)
    private val balanceView = TextView(context)
    private val optionsView = LinearLayout(context)
    /**
     * Holds the spinner now on screen, if any, so the next showLoadingDialog call can close it.
     */
    private var loadingDialog: AlertDialog? = null

    init {
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        balanceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        balanceView.gravity = Gravity.CENTER
        balanceView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack))
        column.addView(balanceView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16f, 16f, 16f, 8f))
        optionsView.orientation = LinearLayout.VERTICAL
        column.addView(optionsView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
        root.addView(column, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT.toFloat()))
        setCustomView(root)
        // Attaching comes last, so any render call the presenter makes on attach finds the balance
        // and option views already built.
        presenter.attachView(this)
    }

    override fun dismiss() {
        // Detaching first stops the presenter's commands from reaching this sheet, and onDestroy
        // ends the presenter before the dialog itself closes.
        presenter.detachView(this)
        presenter.onDestroy()
        super.dismiss()
    }

    override fun renderAiCreditsBalance(balanceText: String) {
        balanceView.text = LocaleController.formatString(R.string.chat_menu_ai_credits, balanceText)
    }

    override fun renderAiCreditsOptions(items: ArrayList<TL_stars.TL_starsTopupOption>) {
        // Rows are rebuilt from scratch on each call, so a later list replaces the earlier one. An
        // option with no currency, as the backend packs are, shows only its credits text; a store
        // pack adds the price made from its amount and currency.
        optionsView.removeAllViews()
        for (option in items) {
            val row = TextView(context)
            val credits = LocaleController.formatString(R.string.ai_credits_pack, option.stars)
            row.text = if (option.currency.isNullOrEmpty()) credits else credits + ", " + PremiumSheets.price(option.amount, option.currency)
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText))
            row.minHeight = AndroidUtilities.dp(50f)
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(AndroidUtilities.dp(21f), 0, AndroidUtilities.dp(21f), 0)
            // The tapped option itself goes back, and the presenter looks for the store plan whose
            // credits count equals its stars.
            row.setOnClickListener { presenter.onOptionClick(fragment.parentActivity, option) }
            optionsView.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT))
        }
    }

    override fun showPurchaseSuccessBulletin(message: String) {
        // Bulletins are anchored to the sheet's root, so they appear inside the sheet.
        BulletinFactory.of(root, null).createSimpleBulletin(R.raw.info, message).show()
    }

    override fun showPurchaseErrorBulletin(message: String) = showErrorBulletin(message)

    override fun showErrorBulletin(message: String) {
        BulletinFactory.of(root, null).createErrorBulletin(message).show()
    }

    /** The bot that sells credits outside the store, opened with its purchase command. */
    override fun startAlternativePaymentFlow(data: AiCreditsAltPaymentData) {
        // Dismissing here also detaches and destroys the presenter through the override above; the
        // bot is then opened by username with the given start command.
        dismiss()
        fragment.messagesController.openByUserNameWithStartCommand(data.botUsername, fragment, null, data.command)
    }

    /**
     * Toasts are shown as error bulletins inside the sheet as well.
     */
    override fun showToast(text: String) = showErrorBulletin(text)

    override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) {
        // Any spinner already up is closed first, so repeated show calls leave at most one, and
        // show false only closes it.
        loadingDialog?.dismiss()
        loadingDialog = if (show) AlertDialog(context, AlertDialog.ALERT_TYPE_SPINNER).also { it.show() } else null
    }
}
