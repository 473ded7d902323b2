package tunnel

import android.net.VpnService

/**
 * The VpnService.Builder settings that exist from Android 10 (Q) on.
 */
object VpnBuilderHelper {
    fun applyPostQHardening(builder: VpnService.Builder) {
        builder.setMetered(false)
    }
}
