package jp.ac.zenvebex.eng.qe_board

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) { // このアプリのデバイストークンが更新された時に呼ばれる
        Log.i("FIREBASE", "[SERVICE] Token = $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) { // このアプリ宛てのFCMをトリガーに呼ばれる
        val data = remoteMessage.data
        // Messages with only a notification payload give an empty map here and post nothing.
        if (data.isNotEmpty()) {
            val title = data["title"]
            val message = data["message"]
            val builder = if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) { // Android8以降は通知チャンネル必須
                // On Android 8 and later the notification is only shown if a channel with this id
                // exists, so the channel is created first.
                getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel("CHANNEL_ID", "通知", NotificationManager.IMPORTANCE_DEFAULT))
                NotificationCompat.Builder(this, "CHANNEL_ID")
            } else {
                NotificationCompat.Builder(this)
            }

            val notification = builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .build()
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The fixed id 0 means each new message replaces the previous notification.
            notificationManager.notify(0, notification)
        }
    }
}
