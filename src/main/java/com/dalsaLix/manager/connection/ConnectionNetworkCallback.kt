package com.dalsaLix.manager.connection

import android.net.ConnectivityManager
import android.net.Network

import com.dalsaLix.manager.connection.StableConnectionManager.onNetworkMaybeChanged
import com.dalsaLix.manager.connection.StableConnectionManager.resumeAfterNetworkWait
import com.dalsaLix.manager.connection.StableConnectionManager.scheduleTunnelRestartOnNewNetwork

import org.telegram.messenger.AndroidUtilities

/**
 * Re-checks the network and resumes the work waiting for it when a network
 * becomes available or unblocked.
 */
internal class ConnectionNetworkCallback : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // This is posted to the UI thread rather than run on the thread delivering the callback.
        AndroidUtilities.runOnUIThread {
            // Recheck the network before resuming the work that waited for it.
            onNetworkMaybeChanged()
            resumeAfterNetworkWait()
            scheduleTunnelRestartOnNewNetwork()
        }
    }

    override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        // A network turning blocked triggers nothing. Unblocking reruns the same three steps as
        // onAvailable, in the same order.
        if (!blocked) {
            AndroidUtilities.runOnUIThread {
                onNetworkMaybeChanged()
                resumeAfterNetworkWait()
                scheduleTunnelRestartOnNewNetwork()
            }
        }
    }
}
