package tunnel

import android.net.ConnectivityManager
import android.net.Network

import com.example.vpn_mobile.vpn.XrayVpnService

/**
 * Follows the underlying networks; one that comes or goes queues a recovery.
 */
class NetworkRecoveryCallback(private val service: XrayVpnService) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = XrayVpnService.scheduleRecovery(service)

    override fun onLost(network: Network) = XrayVpnService.scheduleRecovery(service)
}
