/*
 * Turns Firebase Cloud Messaging notification payloads into system notifications. On creation the
 * service requests the current registration token, and only a failed fetch has an effect, which is
 * a logged warning. Each message with a notification part first makes sure the channel exists on
 * Android 8 and later. It then posts a notification with the message's title and body.
 */
package fr.solrivo.smartguide.utils.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.MainApp
import org.slf4j.LoggerFactory

class CustomFirebaseMessagingService : FirebaseMessagingService() {


    override fun onCreate() {
        super.onCreate()

        val firebase = FirebaseMessaging.getInstance()
        // A successful result is not read, so the token is neither stored nor sent anywhere.
        firebase.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                val msg = "Firebase instance Id failed : " + task.exception
                LoggerFactory.getLogger(MainApp::class.java).warn(msg)
                return@addOnCompleteListener
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A data-only message has no title or text to show.
        val notification = message.notification ?: return
        val notificationManager = this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android 8. Creating a channel whose id already
        // exists does not duplicate it; it only updates the name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(
                getString(R.string.ANDROID_NOTIFICATION_CHANNEL_ID),
                getString(R.string.ANDROID_NOTIFICATION_CHANNEL_NAME), importance
            )
            notificationChannel.description =
                getString(R.string.ANDROID_NOTIFICATION_CHANNEL_DESCRIPTION)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val notificationIcon = try {
            // Uses the application icon declared in the manifest, with the launcher mipmap as the
            // fallback.
            applicationInfo.icon
        } catch (e: PackageManager.NameNotFoundException) {
            R.mipmap.ic_launcher
        }
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(
                applicationContext,
                getString(R.string.ANDROID_NOTIFICATION_CHANNEL_ID)
            )
                .setSmallIcon(notificationIcon)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setAutoCancel(true)

        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking.
        notificationManager.notify(0, builder.build())
    }
}
