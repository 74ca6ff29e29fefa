/*
 * Watches the device's default network and tells a listener to flush when one becomes available
 * and to cancel a pending flush when it is lost. The callback is registered once, when the trigger
 * is built.
 */
package co.ab180.airbridge.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

/**
 * Flushes the queue when the device gets a network and cancels a pending flush when it loses it.
 */
class FlushTrigger(context: Context, listener: Listener) {
    interface Listener {
        fun flushNow()

        fun cancelFlush()
    }

    init {
        // If no ConnectivityManager is returned, the safe call skips registration and the listener
        // is never called.
        context.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = listener.flushNow()

                override fun onLost(network: Network) = listener.cancelFlush()
            }
        )
    }
}
