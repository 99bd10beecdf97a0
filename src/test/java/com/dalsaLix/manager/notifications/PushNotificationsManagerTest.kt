package com.dalsaLix.manager.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.ApplicationLoader

@RunWith(RobolectricTestRunner::class)
class PushNotificationsManagerTest {

    private val payload = mapOf(
        "intention" to "push",
        "version" to "2",
        "title" to "Weekly digest",
        "text" to "Three new channels for you",
        "link" to "https://example.org/digest",
    )

    private fun posted() = shadowOf(
        ApplicationLoader.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ).allNotifications

    @Test
    fun pushPayloadPostsItsNotification() {
        assertTrue(PushNotificationsManager.handlePushNotification(payload))

        val notification = posted().single()
        assertEquals("Weekly digest", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Three new channels for you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun otherIntentionsAndOldVersionsPostNothing() {
        assertFalse(PushNotificationsManager.handlePushNotification(payload + ("intention" to "chat_message")))
        // A push of another payload version is still claimed, but not shown.
        assertTrue(PushNotificationsManager.handlePushNotification(payload + ("version" to "1")))
        assertTrue(posted().isEmpty())
    }
}
