/*
 * Starts LaunchActivity, signs the current client user into the backend with a random inline token
 * and grants that user premium. One PeerColorPresenter from Koin applies a crown mark through a
 * recording Screen; a second presenter, attached to a fresh Screen, loads the mark, and the test
 * checks the icon ids and the loaded mark's fields.
 */
package com.dalsaLix.ui.profile_mark

import android.os.Looper
import com.dalsaLix.storage.domain.interactor.auth.SessionInteractor
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkIcon
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkPositionType
import io.reactivex.disposables.Disposable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.UserConfig
import org.telegram.ui.LaunchActivity
import server.BackendServer
import java.util.UUID

/**
 * The profile mark's presenter (its screen is the core's, not here): a premium user's chosen mark
 * is saved to the backend, and the next load shows it with the icons.
 */
@RunWith(RobolectricTestRunner::class)
class PeerColorPresenterTest {

    /**
     * Records every loaded icons-and-mark pair and whether a save succeeded; all other callbacks
     * do nothing.
     */
    private class Screen : ProfileMarkSettingsView {
        val loaded = mutableListOf<Pair<List<ProfileMarkIcon>, ProfileMark>>()
        var applied = false
        override fun onProfileMarkLoaded(icons: List<ProfileMarkIcon>, profileMark: ProfileMark) { loaded += icons to profileMark }
        override fun onProfileMarkApplied() { applied = true }
        override fun onProfileMarkApplyingError() = Unit
        override fun showToast(text: String) = Unit
        override fun showErrorBulletin(message: String) = Unit
        override fun showLoadingDialog(show: Boolean, cancellable: Boolean, disposable: Disposable?) = Unit
    }

    /**
     * Polls for up to 20 seconds, idling the main looper each round so results posted to the main
     * thread reach the view; the assertion fails once the time runs out.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aChosenMarkIsSavedAndShownWithTheIconsOnTheNextLoad() {
        BackendServer.start()
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val koin = GlobalContext.get()
        val userId = UserConfig.getInstance(UserConfig.selectedAccount).clientUserId
        // blockingFirst waits for the login's first result, so the session exists before premium
        // is granted and the mark is saved.
        koin.get<SessionInteractor>().loginByInline(UUID.randomUUID().toString(), userId).blockingFirst()
        BackendServer.grantPremium(userId)

        // Arguments in the order checked at the end: enabled, id, position.
        val crown = ProfileMark(true, "crown", ProfileMarkPositionType.BOTTOM_LEFT)
        val first = Screen()
        koin.get<PeerColorPresenter>().apply { attachView(first) }.applyProfileMark(crown)
        waitFor("the save") { first.applied }

        val next = Screen()
        // A new Screen, so loaded holds only what this load reports.
        koin.get<PeerColorPresenter>().apply { attachView(next) }.loadProfileMark()
        waitFor("the mark") { next.loaded.isNotEmpty() }
        // single fails if the load reported more than once.
        val (icons, mark) = next.loaded.single()
        assertEquals(listOf("star", "heart", "crown", "flame"), icons.map { it.id })
        assertEquals(listOf(true, "crown", ProfileMarkPositionType.BOTTOM_LEFT), listOf(mark.isEnabled, mark.id, mark.position))
    }
}
