/*
 * Forwards system network gain and loss to a NetworkMonitor by posting onto its handler, so the
 * monitor's callbacks run on that handler's thread.
 */
package app.player.support

import android.net.ConnectivityManager
import android.net.Network
import com.garlenex.player.internal.NetworkMonitor

/**
 * 类：NetworkCallbackAdapter
 * 作用：包装 ConnectivityManager 回调，将系统网络事件转发给 NetworkMonitor
 */
internal class NetworkCallbackAdapter(private val monitor: NetworkMonitor) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // The callback is read when the posted task runs; if it is null then, nothing happens.
        monitor.handler.post {
            monitor.onAvailable?.invoke()
        }
    }

    override fun onLost(network: Network) {
        monitor.handler.post {
            monitor.onLost?.invoke()
        }
    }
}
