/*
 * Handles settings-screen actions for a Moxy view: each public method either runs a one-shot Rx
 * request from an interactor or calls the static EnvironmentManager. Rx results are observed on
 * the UI scheduler before any viewState call, and each subscription is passed to autoDispose from
 * BasePresenter. Each Result is checked as Success or otherwise to choose a toast, the share sheet
 * or an error bulletin. Switching environment waits behind a confirmation dialog whose callback
 * shows loading and then switches.
 */
package com.dalsaLix.ui.settings

import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.manager.common.EnvironmentManager
import com.dalsaLix.storage.domain.interactor.referral.ReferralInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.common.Environment
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.rx.withLoadingDialog
import com.dalsaLix.utils.helper.referral.ReferralLinkHelper
import moxy.InjectViewState
import org.telegram.messenger.R

@InjectViewState
class SettingsPresenter(
    private val premiumInteractor: PremiumInteractor,
    private val referralInteractor: ReferralInteractor,
    private val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider
) : BasePresenter<SettingsView>() {

    fun initiateRefund() {
        // Any result other than Result.Success, not only an error, shows the error toast; a stream
        // failure reaches only the log.
        premiumInteractor.initiateRefund()
            .observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                if (result is Result.Success) {
                    viewState.showToast("Result success. Please restart")
                } else {
                    viewState.showToast("Error result")
                }
            }, {
                // Errors are only logged, no view is notified
                timberErr(it)
            })
            .autoDispose()
    }

    fun shareInviteLink() {
        // The link value itself is never read here: a Success only triggers analytics and the
        // share sheet, and a result that is neither Success nor Error shows nothing.
        referralInteractor.getMyLink()
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog(viewState)
            .subscribe({ result ->
                if (result is Result.Success) {
                    AnalyticsManager.trackEvent(AnalyticsEvent.ReferralLinkShared)
                    viewState.showInviteShareSheet()
                } else if (result is Result.Error) {
                    ReferralLinkHelper.reportFailure(result.error)
                    viewState.showErrorBulletin(result, resourceManager)
                }
            }, {
                // Errors are only logged, no view is notified
                timberErr(it)
            })
            .autoDispose()
    }

    fun exit() {
        EnvironmentManager.exit()
    }

    fun switchEnvironment(environment: Environment) {
        viewState.showConfirmSwitchEnvironmentDialog(
            getConfirmSwitchEnvironmentDialogModel()
        ) {
            // This block runs only if the view invokes the confirm callback, and the loading
            // dialog is shown before the switch is started.
            viewState.showLoadingDialog(true)
            EnvironmentManager.switchEnvironmentTo(environment)
        }
    }

    private fun getConfirmSwitchEnvironmentDialogModel(): DialogModel {
        // The arguments are positional (title, message, then cancel and confirm labels), so
        // reordering them changes which text goes where in the dialog.
        return DialogModel(
            resourceManager.getString(R.string.debug_option_choose_wallet_environment_dialog_title),
            resourceManager.getString(R.string.debug_option_choose_wallet_environment_dialog_message),
            resourceManager.getString(R.string.common_cancel),
            resourceManager.getString(R.string.common_confirm)
        )
    }
}
