package com.example.vpn_mobile.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor

import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch

import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

import tunnel.StartLatch

/**
 * Android's VPN establishment is the host's part: under Robolectric addAddress has no runtime, so
 * the builder takes the addresses and establish hands back a descriptor on a temporary file.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var real: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int) = real
    @Implementation fun addDnsServer(address: String) = real
    @Implementation fun addRoute(address: String, prefixLength: Int) = real
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
}

fun connectivity(service: XrayVpnService) = service.getSystemService(ConnectivityManager::class.java)!!

/** A local port that nothing listens on. */
fun closedPort() = ServerSocket(0).use { it.localPort }

fun startIntent(config: String?, port: Int = closedPort(), token: Long = 7L): Intent =
    Intent(XrayVpnService.ACTION_START)
        .putExtra(XrayVpnService.EXTRA_CONFIG_JSON, config)
        .putExtra(XrayVpnService.EXTRA_SOCKS_PORT, port)
        .putExtra(XrayVpnService.EXTRA_ASSET_PATH, "/data/assets")
        .putExtra(XrayVpnService.EXTRA_START_TOKEN, token)

/** Starts the service as a caller does: current token and a new latch first, then ACTION_START. */
fun startService(config: String?, port: Int = closedPort(), token: Long = 7L, currentToken: Long = token): XrayVpnService {
    synchronized(StartLatch.lock) {
        StartLatch.currentToken = currentToken
        StartLatch.result = null
        StartLatch.latch = CountDownLatch(1)
    }
    val intent = startIntent(config, port, token)
    return Robolectric.buildService(XrayVpnService::class.java, intent).create().startCommand(0, 1).get()
}
