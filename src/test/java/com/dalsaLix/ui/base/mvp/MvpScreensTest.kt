package com.dalsaLix.ui.base.mvp

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dalsaLix.ui.messages_filter.filter_word.FilterWordFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.R
import org.telegram.ui.LaunchActivity

/** A first-commit MVP screen opened in LaunchActivity, its presenter (from the app's Koin) rendering into it through Moxy. */
@RunWith(RobolectricTestRunner::class)
class MvpScreensTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun filterWordScreenKeepsOnlyAWordOfThreeToThirtyCharacters() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        var applied: String? = null
        val screen = FilterWordFragment.newInstance("cat") { applied = it }
        activity.presentFragment(screen)
        idle()
        assertSame(screen, LaunchActivity.getLastFragment())
        val word = screen.fragmentView.findViewById<EditText>(R.id.edit_word)!!
        val error = screen.fragmentView.findViewById<TextView>(R.id.text_error)!!
        // the presenter renders the word it was opened with, and no error yet
        assertEquals("cat", word.text.toString())
        assertFalse(error.isShown)

        word.setText("ab")
        idle()
        assertTrue(error.isShown)
        word.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertNull(applied)
        assertSame(screen, LaunchActivity.getLastFragment())

        word.setText("x".repeat(31))
        idle()
        assertTrue(error.isShown)

        word.setText("  spam  ")
        idle()
        assertFalse(error.isShown)
        word.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        // the trimmed word goes back to the caller, and the screen closes
        assertEquals("spam", applied)
        assertNotSame(screen, LaunchActivity.getLastFragment())
    }
}
