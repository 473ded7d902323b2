package runtime

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.example.vpn_mobile.vpn.XrayVpnService

/**
 * Screen on and user present queue a recovery; kind 1 is the recovery trigger.
 */
class ScreenStateReceiver(private val service: XrayVpnService, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = XrayVpnService.scheduleRecovery(service)
}
