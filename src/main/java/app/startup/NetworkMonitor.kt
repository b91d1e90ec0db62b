/*
 * Publishes whether the device is connected as a state flow. The value is seeded at construction
 * from the active network's connected flag, then set true or false by the default-network
 * callback, so isConnected collectors see each change.
 */
package app.startup

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the device has a usable network: null until the system first answers. */
class NetworkMonitor(context: Context) {
    private val connectivity = requireNotNull(context.getSystemService(ConnectivityManager::class.java))
    private val state = MutableStateFlow<Boolean?>(null)
    val isConnected: StateFlow<Boolean?> = state

    init {
        // With no active network at construction, the seed stays null rather than false.
        @Suppress("DEPRECATION")
        state.value = connectivity.activeNetworkInfo?.isConnected
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                state.value = true
            }

            override fun onLost(network: Network) {
                state.value = false
            }
        })
    }
}
