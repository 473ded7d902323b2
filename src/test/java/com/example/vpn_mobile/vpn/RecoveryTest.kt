/*
 * Exercises recovery under Robolectric. Network and screen triggers queue forced checks. Checks
 * against a closed proxy port count failures in RecoveryState. Restarts reach the same
 * ServiceLocator controller that start used. awaitFailures polls because the queued tasks run
 * alongside the test.
 */
package com.example.vpn_mobile.vpn

import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Looper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

import tunnel.RecoveryState
import tunnel.ServiceLocator

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class RecoveryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * ServiceLocator returns one controller per process, so this is the instance the service
     * starts and restarts.
     */
    private val controller = ServiceLocator.controller(app)

    /** Starts the service, its proxy port closed, with an underlying network that has internet. */
    private fun startWithNetwork(): XrayVpnService {
        val service = startService("{}")
        val cm = connectivity(service)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        // Only the first network gets the internet and not-VPN capabilities; without them, checks
        // count nothing, as the second test shows.
        shadowOf(cm).setNetworkCapabilities(cm.allNetworks[0], capabilities)
        return service
    }

    /** Waits for the queued recovery task to have run its check. */
    private fun awaitFailures(service: XrayVpnService, count: Int) {
        // Polls every 50 ms for up to 20 s until the count is reached and no recovery is in
        // progress; the exact assert then also catches a count that ran past.
        val deadline = System.currentTimeMillis() + 20_000
        while ((service.recoveryState.failureCount < count || service.recoveryInProgress.get()) &&
            System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(count, service.recoveryState.failureCount)
    }

    @Test
    fun triggersQueueOneForcedRestartOnSameDescriptor() {
        val service = startWithNetwork()
        val cm = connectivity(service)
        val callback = shadowOf(cm).networkCallbacks.single()
        // The first trigger sets restartScheduled; a second trigger while it is still set queues
        // no further task.
        callback.onAvailable(cm.allNetworks[0])
        assertTrue(service.restartScheduled.get())
        callback.onAvailable(cm.allNetworks[0])
        awaitFailures(service, 1)
        // The pause gives any extra task time to run. A count still at 1 shows only one task was
        // queued. attemptCount 1 shows that a forced check restarts on the first failure.
        Thread.sleep(300)
        assertEquals(1, service.recoveryState.failureCount)
        assertEquals(1, service.recoveryState.attemptCount)
        assertFalse(XrayVpnService.recovering)
        assertTrue(controller.isCoreRunning)
        // The restart gives the controller the service's same descriptor, and TunnelCallback with
        // origin 1 has cleared recovering.
        assertSame(service.tunDescriptor, controller.tun)

        // No healthy check comes between the triggers, so failureCount keeps rising: 1, 2, then 3.
        callback.onLost(cm.allNetworks[0])
        assertTrue(service.restartScheduled.get())
        awaitFailures(service, 2)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // Idling the main looper delivers the broadcast to the screen receiver, which calls
        // scheduleRecovery.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.restartScheduled.get())
        awaitFailures(service, 3)

        service.onStartCommand(Intent(XrayVpnService.ACTION_STOP), 0, 2)
        // After the stop, RecoveryState is inactive and returns before counting, so failureCount
        // stays 3 and nothing restarts.
        service.recoverTunnel(true)
        assertEquals(3, service.recoveryState.failureCount)
        assertFalse(controller.isCoreRunning)
    }

    @Test
    fun checksRestartOnlyWithUsableNetworkAndAfterRepeatedFailures() {
        val service = startService("{}")
        // Without the usable-network capabilities, even a forced check leaves failureCount at 0.
        service.recoverTunnel(true)
        assertEquals(0, service.recoveryState.failureCount)
        service.onDestroy()

        val checked = startWithNetwork()
        // Periodic checks: the first failure is below FAILURE_THRESHOLD 2. The second reaches it
        // and, with lastAttemptAt still 0, restarts without backoff.
        checked.recoverTunnel(false)
        assertEquals(0, checked.recoveryState.attemptCount)
        checked.recoverTunnel(false)
        assertEquals(1, checked.recoveryState.attemptCount)
        assertFalse(XrayVpnService.recovering)
        assertSame(checked.tunDescriptor, controller.tun)
        checked.onDestroy()
    }

    @Test
    fun recoveryStateRules() {
        val state = RecoveryState()
        assertFalse(state.shouldAttemptRecovery(1_000, false, true))
        assertEquals(0, state.failureCount)

        state.active = true
        assertFalse(state.shouldAttemptRecovery(1_000, false, false))
        assertFalse(state.shouldAttemptRecovery(1_000, true, false))
        assertEquals(0, state.failureCount)
        assertFalse(state.shouldAttemptRecovery(1_000, false, false))
        assertTrue(state.shouldAttemptRecovery(1_000, false, false))

        // After one attempt, the wait is 5000 shl 1 = 10000 ms from lastAttemptAt 1000, so 10999
        // is refused and 11000 is allowed.
        val backoff = RecoveryState.BASE_BACKOFF_MS * 2
        assertFalse(state.shouldAttemptRecovery(1_000 + backoff - 1, false, true))
        assertTrue(state.shouldAttemptRecovery(1_000 + backoff, false, true))
        assertEquals(2, state.attemptCount)
        // With two attempts, the wait is 20000 ms from 11000: 21000 is refused, and 31000, exactly
        // 20000 later, is allowed.
        assertFalse(state.shouldAttemptRecovery(1_000 + backoff * 2, false, true))
        assertTrue(state.shouldAttemptRecovery(1_000 + backoff * 3, false, true))

        state.active = false
        state.failureCount = 5
        assertFalse(state.shouldAttemptRecovery(Long.MAX_VALUE, false, true))
    }
}
