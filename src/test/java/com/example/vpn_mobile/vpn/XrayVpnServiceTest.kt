/*
 * Checks the service's start, failure and stop paths against the process-wide controller and
 * credential store from ServiceLocator. Each start goes through the StartLatch hand-over, so a
 * test can read what the service reported and whether the latch was released. The shadowed builder
 * hands out real descriptors, and the tests check whether they were closed.
 */
package com.example.vpn_mobile.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.ParcelFileDescriptor

import com.example.vpn_mobile.R

import java.io.IOException

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import tunnel.ServiceLocator
import tunnel.StartLatch
import tunnel.StartResult

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class XrayVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = ServiceLocator.controller(app)
    private val store = ServiceLocator.nativeCredentialStore(app)
    private val config = """{"inbounds":[]}"""

    /**
     * Receivers registered on the application, which is where the screen receiver is looked for.
     */
    private fun receivers() = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }

    @Test
    fun startRunsControllerInForegroundAndArmsSession() {
        val service = startService(config, port = 10900)

        // The tokens match (7 and 7), so the service wrote success and counted the latch down.
        assertEquals(StartResult(null, true), StartLatch.result)
        assertEquals(0L, StartLatch.latch!!.count)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_vpn_protected), notification.extras.getString(Notification.EXTRA_TEXT))
        // The channel's name comes from a string resource, not from the fixed channel ID.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.notification_channel_name), channel.name)
        assertTrue(controller.isCoreRunning)
        assertEquals(config, controller.config)
        assertSame(service.tunDescriptor, controller.tun)
        assertEquals(10900, controller.socksPort)
        assertEquals("/data/assets", controller.assetPath)
        // The periodic health check is scheduled and still pending while the session runs.
        assertFalse(service.healthCheckFuture!!.isDone)
        assertTrue(shadowOf(connectivity(service)).networkCallbacks.contains(service.networkCallback))
        assertTrue(receivers().contains(service.screenReceiver))

        // A reconnect with a new config on the running service releases the earlier descriptor.
        val firstTun = service.tunDescriptor!!
        service.onStartCommand(startIntent("{}"), 0, 2)
        // An invalid fileDescriptor means the service closed it.
        assertFalse(firstTun.fileDescriptor.valid())
        assertSame(service.tunDescriptor, controller.tun)
        assertEquals("{}", controller.config)
        service.onDestroy()
    }

    @Test
    fun failedOrStaleStartsAreReportedAndUndone() {
        var service = startService(" ")
        assertEquals(StartResult("missing xray config", false), StartLatch.result)
        assertFalse(controller.isCoreRunning)

        service = startService("not json")
        // The expected message is taken from the JSON parser itself, because the controller lets
        // JSONObject's exception through.
        val parserMessage = runCatching { JSONObject("not json") }.exceptionOrNull()!!.message
        assertEquals(StartResult(parserMessage, false), StartLatch.result)
        assertFalse(controller.isCoreRunning)
        // A failed start is undone: no descriptor is kept, the foreground state is dropped and the
        // network callback is unregistered.
        assertNull(service.tunDescriptor)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(connectivity(service)).networkCallbacks.isEmpty())

        // Token 7 against current token 8 makes the start stale. Nothing is reported, the latch
        // keeps count 1 for the real caller, and the service stops itself without starting the
        // core.
        service = startService(config, token = 7L, currentToken = 8L)
        assertNull(StartLatch.result)
        assertEquals(1L, StartLatch.latch!!.count)
        assertFalse(controller.isCoreRunning)
        assertFalse(XrayVpnService.running)
        assertNull(service.healthCheckFuture)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun everyStopPathTearsDownAndClearsSavedAccount() {
        // The four stop paths: an explicit stop, a null intent, revocation by the system and
        // destruction.
        val stops = listOf<(XrayVpnService) -> Unit>(
            { it.onStartCommand(Intent(XrayVpnService.ACTION_STOP), 0, 2) },
            { it.onStartCommand(null, 0, 2) },
            { it.onRevoke() },
            { it.onDestroy() },
        )
        for (stop in stops) {
            // Seeded before each start, so every pass checks the clearing afresh.
            store.prefs.edit().putString("account", "user").commit()
            val service = startService(config)
            val tun = service.tunDescriptor!!
            val cm = connectivity(service)
            stop(service)

            assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
            assertFalse(receivers().any { it is runtime.ScreenStateReceiver })
            assertFalse(controller.isCoreRunning)
            assertFalse(tun.fileDescriptor.valid())
            assertTrue(shadowOf(service).isForegroundStopped)
            assertTrue(store.prefs.all.isEmpty())
            // hasSavedAccount, set by prepare before establish, must be false again once the file
            // is cleared.
            assertFalse(store.hasSavedAccount)
        }
    }

    @Test
    fun failedStopStepKeepsSavedAccountForLaterStops() {
        store.prefs.edit().putString("account", "user").commit()
        val service = startService(config)
        // A descriptor whose close throws makes one stop step fail.
        service.tunDescriptor = object : ParcelFileDescriptor(service.tunDescriptor!!) {
            override fun close() = throw IOException("close failed")
        }
        service.onStartCommand(Intent(XrayVpnService.ACTION_STOP), 0, 2)
        // The controller still stops, but the failed step leaves the saved account and the flag
        // untouched.
        assertFalse(controller.isCoreRunning)
        assertTrue(store.hasSavedAccount)

        service.onDestroy()
        // The account also outlives the later onDestroy.
        assertEquals("user", store.prefs.getString("account", null))
        assertTrue(store.hasSavedAccount)
    }
}
