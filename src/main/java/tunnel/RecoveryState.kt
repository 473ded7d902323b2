package tunnel

/**
 * Decides whether recoverTunnel restarts the controller; the service changes the fields under this
 * object's monitor, which shouldAttemptRecovery holds too. Nothing restarts while inactive, and a
 * healthy check only resets failureCount. An unhealthy periodic check restarts from the
 * FAILURE_THRESHOLD-th failure in a row, a forced one (network or screen trigger) from the first.
 * After an attempt the next waits BASE_BACKOFF_MS doubled per attempt made, at most MAX_BACKOFF_MS,
 * counted from lastAttemptAt; lastAttemptAt 0 means no attempt yet.
 */
class RecoveryState {
    var active = false
    var failureCount = 0
    var attemptCount = 0
    var lastAttemptAt = 0L

    @Synchronized
    fun shouldAttemptRecovery(now: Long, healthy: Boolean, force: Boolean): Boolean {
        if (!active) return false
        if (healthy) {
            failureCount = 0
            return false
        }
        failureCount++
        if (!force && failureCount < FAILURE_THRESHOLD) return false
        if (lastAttemptAt != 0L && now - lastAttemptAt < backoff()) return false
        attemptCount++
        lastAttemptAt = now
        return true
    }

    private fun backoff() = minOf(BASE_BACKOFF_MS shl minOf(attemptCount, 6), MAX_BACKOFF_MS)

    companion object {
        const val FAILURE_THRESHOLD = 2
        const val BASE_BACKOFF_MS = 5_000L
        const val MAX_BACKOFF_MS = 300_000L
    }
}
