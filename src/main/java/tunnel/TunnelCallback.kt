package tunnel

import android.util.Log

import com.example.vpn_mobile.vpn.XrayVpnService

/**
 * What the controller reports to. origin 0 is the first start, 1 a restart by recoverTunnel; a
 * restart that comes up clears XrayVpnService.recovering.
 */
class TunnelCallback(private val service: XrayVpnService, private val origin: Int) {
    fun onCoreStarted() {
        Log.i("TunnelCallback", "xray core up (origin $origin)")
        if (origin == 1) XrayVpnService.recovering = false
    }
}
