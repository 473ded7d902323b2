/*
 * Stand-in for the native Xray core's binding, which no package registry serves. It checks what it
 * is given and keeps the core's running state, but starts no core and moves no packets.
 */
package xray

import android.os.ParcelFileDescriptor

import org.json.JSONObject

import tunnel.TunnelCallback

class XrayController {
    @Volatile var isCoreRunning = false
        private set
    var config: String? = null
        private set
    var tun: ParcelFileDescriptor? = null
        private set
    var socksPort = 0
        private set
    var assetPath: String? = null
        private set

    /**
     * Throws with the parser's message unless config is a JSON object; replaces a run that is still
     * going, then reports to callback that the core is up.
     */
    @Synchronized
    fun start(config: String, tun: ParcelFileDescriptor, socksPort: Int, assetPath: String, callback: TunnelCallback) {
        JSONObject(config)
        require(socksPort in 1..65535) { "bad SOCKS port $socksPort" }
        stop()
        this.config = config
        this.tun = tun
        this.socksPort = socksPort
        this.assetPath = assetPath
        isCoreRunning = true
        callback.onCoreStarted()
    }

    @Synchronized
    fun stop() {
        if (!isCoreRunning) return
        isCoreRunning = false
        config = null
        tun = null
    }
}
