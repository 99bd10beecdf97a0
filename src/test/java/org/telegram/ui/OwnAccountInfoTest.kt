package org.telegram.ui

import com.dalsaLix.storage.domain.storage.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The own account's full info, loaded where the profile loads it, is kept for the app's offers and ad profile. */
@RunWith(RobolectricTestRunner::class)
class OwnAccountInfoTest {

    @Test
    fun theOwnProfileKeepsTheAccountsBirthdayAndGiftsCount() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Dana Reed")
        val preferences = KoinJavaComponent.get<PreferenceHelper>(PreferenceHelper::class.java)
        // Dana's in the messenger's data file: born on 14 March, three gifts on the profile
        waitFor("the own full info") { preferences.cachedSelfGiftsCount == 3 }
        assertEquals(listOf(14, 3), listOf(preferences.cachedSelfBirthdayDay, preferences.cachedSelfBirthdayMonth))
    }
}
