package tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/**
 * The ongoing VPN notification's channel (Android O and later) and the receiver registration that
 * Android 13 and later want with an export flag.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "vpn_status"
    private var channel: NotificationChannel? = null

    fun registerReceiverCompat(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Makes, once per process, the channel that createChannel names and newBuilder posts on.
     */
    @Synchronized
    fun prepareChannel() {
        if (channel == null) {
            channel = NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW)
        }
    }

    @Synchronized
    fun createChannel(name: String): NotificationChannel = channel!!.apply { this.name = name }

    fun newBuilder(context: Context) = Notification.Builder(context, CHANNEL_ID)
}
