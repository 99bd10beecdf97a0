/*
 * Turns stable-connection state from StableConnectionManager into display strings and a status
 * stream, and shows the related share sheet and bulletins on a given fragment. The object is a
 * Koin component that holds one lazily injected ResourceManager. The methods do not depend on each
 * other, so no call order is required.
 */
package com.dalsaLix.utils.helper

import androidx.core.content.ContextCompat

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.ui.dialog.AppShareSheet
import com.dalsaLix.fork.ui.fragment.StableConnectionSettingsFragment
import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.model.proxy.StableConnectionStatus
import com.dalsaLix.model.proxy.StableConnectionUiState
import com.dalsaLix.storage.domain.utils.system.ResourceManager

import io.reactivex.Observable

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.BulletinFactory

object StableConnectionUiHelper : KoinComponent {

    /**
     * Resolved through Koin on first access, so Koin must already be started before either string
     * method runs.
     */
    private val resourceManager: ResourceManager by inject()

    /**
     * Both string methods put the status's displayText into a format resource, differing only in
     * which resource they use.
     */
    @JvmStatic
    fun getStatusText(uiState: StableConnectionUiState): String =
        resourceManager.getString(
            R.string.stable_connection_settings_status_format,
            uiState.status.displayText
        )

    @JvmStatic
    fun getSettingsSubtitle(status: StableConnectionStatus): String =
        resourceManager.getString(
            R.string.stable_connection_settings_subtitle_format,
            status.displayText
        )

    /**
     * Emits only when the status changes: a UI-state update that carries the same status as the
     * previous one is dropped by distinctUntilChanged. For example, three states with statuses A,
     * A, B yield two emissions.
     */
    @JvmStatic
    fun observeStatus(): Observable<StableConnectionStatus> =
        StableConnectionManager
            .observeUiState()
            .map(StableConnectionUiState::status)
            .distinctUntilChanged()

    @JvmStatic
    fun showInviteSheet(fragment: org.telegram.ui.ActionBar.BaseFragment) {
        // Without an attached activity the sheet cannot be built, so the call silently does
        // nothing.
        val activity = fragment.parentActivity ?: return

        fragment.showDialog(
            AppShareSheet(
                activity = activity,
                resourcesProvider = fragment.resourceProvider,
                customShareContent = AppShareSheet.Content.STABLE_CONNECTION,
                sourceTag = "stable_settings"
            )
        )
    }

    fun showEnabledBulletin(fragment: org.telegram.ui.ActionBar.BaseFragment) {
        // Returns early when the fragment has no context or a bulletin cannot be shown there.
        val context = fragment.context ?: return
        if (!BulletinFactory.canShowBulletin(fragment)) return

        BulletinFactory.of(fragment)
            .createSimpleBulletin(
                ContextCompat.getDrawable(context, R.drawable.fork_ic_stable_connection),
                forkString(R.string.stable_connection_intro_enabled_toast_title),
                AndroidUtilities.replaceSingleTag(
                    forkString(R.string.stable_connection_intro_enabled_toast_text),
                    Theme.key_undo_cancelColor,
                    0
                ) {
                    // Tapping the tagged span in the bulletin text opens the stable connection
                    // settings screen on top of this fragment.
                    fragment.presentFragment(StableConnectionSettingsFragment())
                }
            )
            .show()
    }

    @JvmStatic
    fun showOwnProxyBlockedBulletin(fragment: org.telegram.ui.ActionBar.BaseFragment, source: String) {

        BulletinFactory.of(fragment)
            .createSimpleBulletin(
                R.raw.error,
                forkString(R.string.stable_connection_proxy_blocked_bulletin),
                LocaleController.getString(R.string.Disable)
            ) {
                // The Disable action turns the feature off and passes the caller's source string
                // through unchanged.
                StableConnectionManager.setUserEnabled(false, source)
            }
            .show()
    }
}
