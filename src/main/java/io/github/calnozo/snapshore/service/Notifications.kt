/*
 * Builds the app's two notifications. transfer returns the ongoing one for the service to post
 * under id 1, while delete posts its own under DELETE_ID. Each call first creates its channel, and
 * a tap on either opens MainActivity.
 */
package io.github.calnozo.snapshore.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import io.github.calnozo.snapshore.MainActivity
import io.github.calnozo.snapshore.R
import io.github.calnozo.snapshore.ui.Format

/** The app's two notifications: the transfer service's and the delete request's. */
object Notifications {
    /**
     * Channel ids, also passed to each builder, so every notification lands on the channel created
     * just before it.
     */
    private const val TRANSFER = "transfer"
    private const val DELETE = "delete"

    /** Id of the delete notification. The transfer one is 1, owned by TransferService and Hub. */
    internal const val DELETE_ID = 2

    /**
     * The foreground notification. Before anything is sent and with no laptop around it says
     * the phone is ready; otherwise it names the laptop (when seen lately) and counts what went.
     */
    fun transfer(context: Context, laptopName: String?, files: Long, bytes: Long): Notification {
        // Low importance: it is there for as long as the service runs and must not buzz.
        channel(context, TRANSFER, R.string.channel_transfer, NotificationManager.IMPORTANCE_LOW)
        val res = context.resources
        val title = laptopName?.let { context.getString(R.string.notify_sending, it) }
            ?: context.getString(R.string.notify_ready)
        // Only the fully idle case (no laptop, no files, no bytes) shows the ready text. A named
        // laptop with nothing sent yet shows a count of 0.
        val text = if (laptopName == null && files == 0L && bytes == 0L) {
            context.getString(R.string.notify_ready_body)
        } else {
            // The plural form is chosen from an Int, so counts past Int.MAX_VALUE are clamped for
            // that choice, while files is still formatted in full.
            val n = files.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            res.getQuantityString(R.plurals.notify_sent, n, files, Format.bytes(bytes))
        }
        // Ongoing, so it cannot be swiped away. Only-alert-once keeps re-posts under the same id
        // silent.
        return Notification.Builder(context, TRANSFER)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openApp(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    /** Tells the user a laptop waits for an answer while the app is not in front. */
    fun delete(context: Context, count: Int) {
        // High importance: the laptop waits on it, so it should show as a heads-up.
        channel(context, DELETE, R.string.channel_delete, NotificationManager.IMPORTANCE_HIGH)
        // count serves twice: once to pick the plural form and once as the format argument.
        val n = Notification.Builder(context, DELETE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.resources.getQuantityString(R.plurals.notify_delete_title, count, count))
            .setContentText(context.getString(R.string.notify_delete_body))
            // The app shows the prompt over whatever screen opens.
            .setContentIntent(openApp(context))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .build()
        // A fixed id means a new request replaces the previous notification rather than stacking,
        // and TrashBroker cancels it by the same id.
        context.getSystemService(NotificationManager::class.java).notify(DELETE_ID, n)
    }

    /**
     * Request code 0 with UPDATE_CURRENT makes every call refer to the same PendingIntent. It is
     * immutable because nothing fills the intent in later.
     */
    private fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // Creating an existing channel only refreshes its name, so this is safe on every post.
    private fun channel(context: Context, id: String, name: Int, importance: Int) {
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(id, context.getString(name), importance))
    }
}
