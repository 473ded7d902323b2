/*
 * Runs an Android VPN tunnel that sends all IPv4 traffic through a native controller, reports each
 * start attempt's outcome through the shared StartLatch, and then keeps the tunnel alive with
 * recovery checks. onStartCommand establishes the TUN interface, enters foreground mode, starts
 * the controller and signals the latch, and only then calls beginSession to arm a 30-second health
 * check plus network and screen listeners. Those triggers lead to recoverTunnel, which restarts
 * the controller on the same descriptor when RecoveryState allows it. stopTunnel undoes all of
 * this and is reached from every stop path. The generation counter changes on each session start
 * and stop, so an in-flight recovery can tell that its session has ended.
 */
package com.example.vpn_mobile.vpn

import runtime.ScreenStateReceiver
import tunnel.ClearPrefsAction
import tunnel.NetworkRecoveryCallback
import tunnel.NotificationHelper
import tunnel.RecoveryState
import tunnel.RecoveryTask
import tunnel.ServiceLocator
import tunnel.StartLatch
import tunnel.StartResult
import tunnel.TunnelCallback
import tunnel.VpnBuilderHelper

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log

import com.example.vpn_mobile.R

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.HttpsURLConnection

class XrayVpnService : VpnService() {

    /**
     * Set in onStartCommand after establish succeeds, reused by every recovery restart, closed when
     * a later start replaces it, and closed and nulled by stopTunnel.
     */
    var tunDescriptor: ParcelFileDescriptor? = null
    /**
     * Stays true once any stop step throws, and from then on stopTunnel never clears saved
     * credentials for the life of this service instance.
     */
    var stopFailed = false
    var healthCheckFuture: ScheduledFuture<*>? = null
    var networkCallback: NetworkRecoveryCallback? = null
    var screenReceiver: ScreenStateReceiver? = null
    /**
     * Incremented by beginSession and stopTunnel; recoverTunnel captures it before its slow
     * network checks and drops the restart if it has changed.
     */
    @Volatile var generation = 0L
    val recoveryState = RecoveryState()
    /**
     * Single thread, so periodic checks and delayed recovery tasks never run at the same time on
     * it; it is shut down only in onDestroy.
     */
    val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Makes overlapping recoverTunnel calls return at once instead of waiting their turn.
     */
    val recoveryInProgress = AtomicBoolean(false)
    /**
     * Set by scheduleRecovery so that at most one delayed recovery task is pending at a time.
     */
    val restartScheduled = AtomicBoolean(false)
    var configJson = ""
    var socksPort = 10808
    var assetPath = ""

    /**
     * Called only after a start has been confirmed. It stores the session parameters used by later
     * restarts, resets the recovery counters under the recoveryState lock and replaces any
     * previous health check.
     */
    fun beginSession(port: Int, config: String, path: String) {
        configJson = config
        socksPort = port
        assetPath = path
        // Bumping generation here makes any recovery check that captured the previous session's
        // value abandon its restart.
        generation++
        synchronized(recoveryState) {
            recoveryState.active = true
            recoveryState.failureCount = 0
            recoveryState.attemptCount = 0
            recoveryState.lastAttemptAt = 0L
        }
        recovering = false
        // cancel(false) lets a check that is already running finish; its generation check then
        // discards its result.
        healthCheckFuture?.cancel(false)
        // Periodic health check every 30 seconds.
        healthCheckFuture = scheduler.scheduleWithFixedDelay(
            RecoveryTask(this, 0), 30L, 30L, TimeUnit.SECONDS
        )
        // Both listeners are registered together, and only while no network callback is held.
        if (networkCallback == null) {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = NetworkRecoveryCallback(this)
            // NOT_VPN makes the callback follow the underlying physical networks rather than this
            // tunnel.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // A registration failure is only logged, and the periodic health check still drives
            // recovery.
            try {
                connectivityManager.registerNetworkCallback(request, callback)
                networkCallback = callback
            } catch (_: Throwable) {
                Log.w(TAG, "Network recovery callback unavailable")
            }
            val receiver = ScreenStateReceiver(this, 1)
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    NotificationHelper.registerReceiverCompat(this, receiver, filter)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    registerReceiver(receiver, filter)
                }
                screenReceiver = receiver
            } catch (_: Throwable) {
                Log.w(TAG, "Screen recovery callback unavailable")
            }
        }
    }

    /**
     * Holds the same monitor that recoverTunnel holds while it restarts the controller, so a stop
     * never interleaves with a restart. Repeated calls find the listeners already null and skip
     * them.
     */
    @Synchronized
    fun stopTunnel() {
        generation++
        synchronized(recoveryState) { recoveryState.active = false }
        healthCheckFuture?.cancel(false)
        healthCheckFuture = null
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback?.let { callback ->
            try { connectivityManager.unregisterNetworkCallback(callback) } catch (_: Throwable) {}
        }
        networkCallback = null
        screenReceiver?.let { receiver -> try { unregisterReceiver(receiver) } catch (_: Throwable) {} }
        screenReceiver = null
        configJson = ""
        recovering = false
        // Credentials are cleared only if neither this stop nor any earlier stop failed, which
        // means both the controller stop and the TUN close must succeed.
        var clearCredentials = !stopFailed
        try { ServiceLocator.controller(this).stop() } catch (e: Exception) {
            stopFailed = true
            clearCredentials = false
            Log.w(TAG, "Error while stopping xray controller", e)
        }
        try {
            tunDescriptor?.close()
        } catch (e: Exception) {
            stopFailed = true
            clearCredentials = false
            Log.w(TAG, "Error while closing TUN interface", e)
        }
        val store = ServiceLocator.nativeCredentialStore(this)
        // The store lock keeps the check and the clear together; hasSavedAccount becomes false
        // only when ClearPrefsAction returns true.
        synchronized(store) {
            if (store.hasSavedAccount && clearCredentials &&
                store.runner.run(ClearPrefsAction(store.prefs, false)) as Boolean
            ) {
                store.hasSavedAccount = false
            }
        }
        tunDescriptor = null
        running = false
        // onDestroy calls stopTunnel again later, and by then most state is already cleared.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        stopTunnel()
        // After shutdownNow, scheduleRecovery and recoverTunnel see isShutdown and do nothing.
        scheduler.shutdownNow()
        super.onDestroy()
    }

    override fun onRevoke() {
        stopTunnel()
        super.onRevoke()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "Task removed; stopping tunnel")
        stopTunnel()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Every path returns START_NOT_STICKY. Any action other than START, including a null intent,
     * stops the tunnel.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val configJson = intent.getStringExtra(EXTRA_CONFIG_JSON)
                val socksPort  = intent.getIntExtra(EXTRA_SOCKS_PORT, 10808)
                val assetPath  = intent.getStringExtra(EXTRA_ASSET_PATH).orEmpty()
                // Results are written to StartLatch only when this token equals
                // StartLatch.currentToken, so a waiter is never released by another request's
                // outcome.
                val startToken = intent.getLongExtra(EXTRA_START_TOKEN, START_TOKEN_UNSET)
                if (configJson.isNullOrBlank()) {
                    Log.e(TAG, "Missing xray config; refusing to start.")
                    synchronized(StartLatch.lock) {
                        if (startToken == StartLatch.currentToken) {
                            StartLatch.result = StartResult("missing xray config", false)
                            StartLatch.latch?.countDown()
                        }
                    }
                    stopTunnel()
                    return START_NOT_STICKY
                }
                try {
                    val builder = Builder()
                        .setSession(getString(R.string.app_name))
                        .setMtu(1500)
                        .addAddress("10.10.0.2", 32)
                        .addDnsServer("1.1.1.1")
                        .addDnsServer("8.8.8.8")
                        .addRoute("0.0.0.0", 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        VpnBuilderHelper.applyPostQHardening(builder)
                    }
                    // The credential store is prepared before establish, and this order is kept on
                    // every start.
                    ServiceLocator.nativeCredentialStore(this).prepare()
                    // A null from establish becomes an exception, so it goes through the same
                    // failure report and cleanup as any other start error.
                    val descriptor = builder.establish()
                        ?: throw IllegalStateException("VpnService.Builder.establish() returned null.")
                    // A descriptor left by an earlier start is released once the new one replaces it.
                    val previousDescriptor = tunDescriptor
                    tunDescriptor = descriptor
                    previousDescriptor?.close()
                    // The service enters foreground mode before the controller starts, and running
                    // becomes true only after both succeed.
                    startForeground(FGS_NOTIFICATION_ID, buildNotification())
                    ServiceLocator.controller(this).start(configJson, descriptor, socksPort, assetPath, TunnelCallback(this, 0))
                    running = true

                    // Confirm the start only after foreground mode and native controller startup
                    // have both succeeded.
                    val delivered = synchronized(StartLatch.lock) {
                        if (startToken == StartLatch.currentToken) {
                            StartLatch.result = StartResult(null, true)
                            StartLatch.latch?.countDown()
                            true
                        } else {
                            false
                        }
                    }
                    if (!delivered) {
                        // The token no longer matches the pending start; undo this stale start.
                        Log.w(TAG, "start result arrived too late (token $startToken); stopping")
                        stopTunnel()
                        return START_NOT_STICKY
                    }

                    // Recovery is armed only after the start is confirmed, so a stale start never
                    // leaves health checks or listeners behind.
                    beginSession(socksPort, configJson, assetPath)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to start xray tunnel", e)
                    // The message may be null, in which case the latch gets a failed result with
                    // no message.
                    synchronized(StartLatch.lock) {
                        if (startToken == StartLatch.currentToken) {
                            StartLatch.result = StartResult(e.message, false)
                            StartLatch.latch?.countDown()
                        }
                    }
                    stopTunnel()
                    return START_NOT_STICKY
                }
            }
            ACTION_STOP -> stopTunnel()
            else -> stopTunnel()
        }
        return START_NOT_STICKY
    }

    /**
     * Runs one recovery check. A restart happens only when an underlying network exists, the
     * session is unchanged and RecoveryState approves. For example, with a live core but a failed
     * probe, healthy is false and shouldAttemptRecovery decides whether to restart now.
     */
    fun recoverTunnel(force: Boolean) {
        if (!recoveryInProgress.compareAndSet(false, true)) return
        val gen = generation
        try {
            // An early return inside the try still runs the finally block, which releases
            // recoveryInProgress.
            if (!running || scheduler.isShutdown) return
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no non-VPN network that has internet, the proxy is expected to be unreachable,
            // so no restart is attempted.
            val hasUsableNetwork = connectivityManager.allNetworks.any { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
            if (!hasUsableNetwork) return
            val controller = ServiceLocator.controller(this)
            // The probe runs only if the core reports it is running, and it can block for several
            // seconds, so it runs before the lock is taken.
            val healthy = controller.isCoreRunning && probeProxy(socksPort)
            synchronized(this) {
                // A stop or a new session during the probe changes generation, and the stale
                // restart is then dropped.
                if (gen != generation || !running) return
                // A healthy result clears recovering before RecoveryState is asked whether to act.
                if (healthy) recovering = false
                if (!recoveryState.shouldAttemptRecovery(SystemClock.elapsedRealtime(), healthy, force)) return
                recovering = true
                val descriptor = tunDescriptor ?: return
                // The controller restarts on the existing descriptor. On failure, recovering stays
                // true and the next trigger retries.
                try {
                    controller.stop()
                    controller.start(configJson, descriptor, socksPort, assetPath, TunnelCallback(this, 1))
                } catch (e: Exception) {
                    Log.w(TAG, "Tunnel recovery failed; waiting to retry", e)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Tunnel recovery check failed", e)
        } finally {
            recoveryInProgress.set(false)
        }
    }

    /**
     * On Android O and later the channel is created before the notification is built from it;
     * older releases use the deprecated builder without a channel.
     */
    fun buildNotification(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.prepareChannel()
            nm.createNotificationChannel(NotificationHelper.createChannel(getString(R.string.notification_channel_name)))
        }
        return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.newBuilder(this)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        })
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_vpn_protected))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "XrayVpnService"
        const val ACTION_START = "com.example.vpn_mobile.vpn.START"
        const val ACTION_STOP = "com.example.vpn_mobile.vpn.STOP"
        const val EXTRA_CONFIG_JSON = "config_json"
        const val EXTRA_SOCKS_PORT = "socks_port"
        const val EXTRA_ASSET_PATH = "asset_path"
        const val EXTRA_START_TOKEN = "start_token"
        private const val START_TOKEN_UNSET = 0L
        private const val FGS_NOTIFICATION_ID = 30595

        /**
         * Process-wide flags shared by every instance: running turns true after the controller
         * starts and false in stopTunnel, and recovering marks a pending restart.
         */
        @Volatile var running = false; @Volatile var recovering = false

        /**
         * Coalesces triggers into one recovery task 2 seconds later, and a second call while one
         * is pending does nothing. If schedule throws, the flag is reset so that a later call can
         * try again.
         */
        fun scheduleRecovery(service: XrayVpnService) {
            if (!service.scheduler.isShutdown && service.restartScheduled.compareAndSet(false, true)) {
                try {
                    service.scheduler.schedule(RecoveryTask(service, 1), 2L, TimeUnit.SECONDS)
                } catch (_: Throwable) {
                    service.restartScheduled.set(false)
                }
            }
        }

        /**
         * Fetches each generate_204 URL through the local SOCKS proxy, in order, stopping at the
         * first success. The tunnel counts as healthy only on HTTP 204. Redirects are not
         * followed, so a redirect response counts as a failure. The worst case is about 20
         * seconds, with two URLs each allowed a 5-second connect and a 5-second read.
         */
        fun probeProxy(port: Int): Boolean {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port))
            return listOf(
                "https://cp.cloudflare.com/generate_204",
                "https://www.gstatic.com/generate_204",
            ).any {
                var conn: HttpURLConnection? = null
                try {
                    // Both URLs are https, so the cast holds; any exception, timeouts included,
                    // yields false for that URL.
                    conn = URL(it).openConnection(proxy) as HttpsURLConnection
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.instanceFollowRedirects = false
                    conn.useCaches = false
                    // Reading responseCode is what sends the request.
                    conn.responseCode == HttpURLConnection.HTTP_NO_CONTENT
                } catch (_: Exception) {
                    false
                } finally {
                    conn?.disconnect()
                }
            }
        }
    }
}
