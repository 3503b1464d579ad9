/*
 * Delivers two data messages to MyFirebaseMessagingService and checks that the second one replaces
 * the first as the only notification. The notification shows the message's title and message data
 * as its title and text. It is posted on a channel with the id CHANNEL_ID that the service has
 * created.
 */
package jp.ac.zenvebex.eng.qe_board

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    @Test
    fun messageIsShownOnItsChannelAndReplacesTheLast() {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val manager = service.getSystemService(NotificationManager::class.java)
        // single below fails if the second message posts a separate notification instead of
        // replacing the first.
        for (n in 1..2) {
            service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("title", "件名$n").addData("message", "本文$n").build())
        }
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("件名2", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("本文2", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("CHANNEL_ID", notification.channelId)
        assertNotNull(manager.getNotificationChannel(notification.channelId))
    }
}
