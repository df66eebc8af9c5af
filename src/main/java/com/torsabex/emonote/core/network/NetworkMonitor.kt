/*
 * Publishes a StateFlow saying whether any network with internet capability is up. It is fed by a
 * ConnectivityManager callback registered once in init for the singleton's lifetime. The callback
 * keeps its own set of current networks and recomputes the flag on each event. Writes to the
 * StateFlow value are thread-safe, so updating it from the callback's thread is fine.
 */
package com.torsabex.emonote.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 通过 ConnectivityManager 监听系统网络可用性(要求 NET_CAPABILITY_INTERNET)。
 */
@Singleton
class NetworkMonitor @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * Until the first callback arrives, the flow reports connected.
     */
    private val _isConnected = MutableStateFlow(true)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    init {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            // A set, so a repeated onAvailable for the same network still counts once.
            private val availableNetworks = mutableSetOf<Network>()

            override fun onAvailable(network: Network) {
                availableNetworks.add(network)
                _isConnected.value = true
            }

            // Losing a network sets offline only when no other qualifying network is still up.
            override fun onLost(network: Network) {
                availableNetworks.remove(network)
                // For example, with Wi-Fi and cellular both up, losing Wi-Fi leaves one entry and
                // the flag stays true. Losing cellular afterwards empties the set and sets it
                // false.
                _isConnected.value = availableNetworks.isNotEmpty()
            }
        })
    }
}
