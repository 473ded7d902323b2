package tunnel

import java.util.concurrent.CountDownLatch

/**
 * One start attempt's outcome; message is null on success and may be null on failure.
 */
data class StartResult(val message: String?, val success: Boolean)

/**
 * The process-wide hand-over between a caller and XrayVpnService. Under lock, the caller sets
 * currentToken and a new latch, sends ACTION_START with that token, then waits on the latch and
 * reads result; the service writes result and counts down only for the current token.
 */
object StartLatch {
    val lock = Any()
    @Volatile var currentToken = 0L
    @Volatile var result: StartResult? = null
    @Volatile var latch: CountDownLatch? = null
}
