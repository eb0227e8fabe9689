/*
 * Registers one default-network callback in start and removes it in stop. The adapter is handed
 * this monitor, and start stores both lambdas before it registers, so they are in place before any
 * callback can arrive. networkType reads the active network's capabilities each time it is called
 * and does not depend on whether the callback is registered.
 */
package com.garlenex.player.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import app.player.support.NetworkCallbackAdapter

/**
 * Watches the default network and hands its loss and return to the main thread.
 */
internal class NetworkMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var callback: NetworkCallbackAdapter? = null

    val handler = Handler(Looper.getMainLooper())
    var onLost: (() -> Unit)? = null
    var onAvailable: (() -> Unit)? = null

    fun start(onLost: () -> Unit, onAvailable: () -> Unit) {
        this.onLost = onLost
        this.onAvailable = onAvailable
        callback = NetworkCallbackAdapter(this).also { connectivityManager.registerDefaultNetworkCallback(it) }
    }

    /**
     * Does nothing when no callback is registered, and clears the field so that a second stop is a
     * no-op.
     */
    fun stop() {
        callback?.let { connectivityManager.unregisterNetworkCallback(it) }
        callback = null
    }

    fun networkType(): NetworkType {
        val caps = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork ?: return NetworkType.NONE)
            ?: return NetworkType.NONE
        // Wi-Fi is checked first, so a network that has both Wi-Fi and cellular transports is
        // reported as WIFI.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            else -> NetworkType.OTHER
        }
    }
}
