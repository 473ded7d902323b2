package tunnel

import com.example.vpn_mobile.vpn.XrayVpnService

/**
 * kind 0: the periodic health check. kind 1: the delayed task of scheduleRecovery, which frees
 * restartScheduled first so that a later trigger can queue another, then forces a check.
 */
class RecoveryTask(private val service: XrayVpnService, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1) {
            service.restartScheduled.set(false)
            service.recoverTunnel(true)
        } else {
            service.recoverTunnel(false)
        }
    }
}
