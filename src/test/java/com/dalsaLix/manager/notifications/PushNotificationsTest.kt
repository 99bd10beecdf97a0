/*
 * Passes a data map to PushListenerController as if a remote push had arrived, then runs the main
 * looper. Exactly one notification must be posted, with the push's title and with a content intent
 * whose data is the push's link.
 */
package com.dalsaLix.manager.notifications

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.PushListenerController

/** A push of the app's own, delivered where the messenger receives its pushes, posts its notification. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {

    @Test
    fun anAppPushPostsItsNotificationWithItsLink() {
        PushListenerController.processRemoteMessage(
            mapOf("intention" to "push", "version" to "2", "title" to "Daily line", "text" to "Your streak goes on", "link" to "https://t.me/acme_news_bot")
        )
        // Runs whatever the processing queued on the main looper before the notification manager
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single() fails the test if no notification or more than one was posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Daily line", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("https://t.me/acme_news_bot", shadowOf(posted.contentIntent).savedIntent.dataString)
    }
}
