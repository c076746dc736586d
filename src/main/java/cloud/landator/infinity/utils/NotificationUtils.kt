/*
 * Posts a notification suggesting a nearby business. Tapping it opens MapsActivity with that
 * business, under the same extra FacilitiesActivity uses for plotting. showNotification creates
 * the channel on Android O and later, builds the text from the distance and services, and posts
 * under a fixed id.
 */
package cloud.landator.infinity.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import cloud.landator.infinity.MapsActivity
import cloud.landator.infinity.models.Facility
import java.util.Locale

/**
 * The nearby-business suggestion: a notification naming the business and its distance, whose tap
 * opens it on the map.
 */
class NotificationUtils(private val context: Context, private val facility: Facility) {

    fun showNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not add a second one, so this runs on every
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Suggestions", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val intent = Intent(context, MapsActivity::class.java)
            .putExtra("facility-to-plot", facility)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new suggestion replace the extras of
        // the earlier pending intent.
        val pending = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // A missing distance prints as 0.00; a distance of 1.5 prints as 1.50 in the device
        // locale.
        val distance = String.format(Locale.getDefault(), "%.2f", facility.distance ?: 0.0)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("${facility.name} is near you")
            .setContentText("$distance KM away: ${facility.services}")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // The fixed id makes each suggestion replace the previous one rather than stack beside it.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val CHANNEL = "suggestions"
        const val NOTIFICATION_ID = 1
    }
}
