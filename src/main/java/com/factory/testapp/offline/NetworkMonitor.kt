/*
 * Tracks whether the default network can reach the internet and which transport it uses, without
 * sending any traffic. init takes a first reading and then registers a callback that updates the
 * two volatile fields as the default network appears, is lost or changes capabilities, and refresh
 * re-reads isOnline on demand.
 */
package com.factory.testapp.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * 网络状态监听 - 当前网络具备 INTERNET 能力即"在线"
 * 仅做探测，不主动发请求。
 */
object NetworkMonitor {

    /**
     * Starts as true, so any read before init runs reports online.
     */
    @Volatile var isOnline: Boolean = true
        private set
    @Volatile var lastNetworkType: String = "unknown"

    fun init(context: Context) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        lastNetworkType = describe(cm)
        isOnline = cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

        // onLost sets "offline" directly, while onAvailable and onCapabilitiesChanged ask the
        // active network again through describe.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                isOnline = true; lastNetworkType = describe(cm)
            }
            override fun onLost(network: Network) {
                isOnline = false; lastNetworkType = "offline"
            }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                isOnline = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                lastNetworkType = describe(cm)
            }
        })
    }

    /**
     * Transports are checked in the order wifi, ethernet, cellular; no active network gives
     * "offline" and none of those transports gives "unknown".
     */
    private fun describe(cm: ConnectivityManager): String {
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "offline"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "unknown"
        }
    }

    /** 重新查询当前网络状态，更新并返回 isOnline */
    fun refresh(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Unlike init, refresh leaves lastNetworkType unchanged.
        isOnline = cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        return isOnline
    }
}
