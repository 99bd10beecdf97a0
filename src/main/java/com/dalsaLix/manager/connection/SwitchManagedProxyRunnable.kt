package com.dalsaLix.manager.connection

import com.dalsaLix.fork.extensions.connectionsManager
import com.dalsaLix.manager.connection.StableConnectionManager.accountsCarriedByTunnel
import com.dalsaLix.manager.connection.StableConnectionManager.checkAndSwitchManagedProxy
import com.dalsaLix.manager.connection.StableConnectionManager.checkPathWhilePaused
import com.dalsaLix.manager.connection.StableConnectionManager.currentAccount
import com.dalsaLix.manager.connection.StableConnectionManager.hasNetworkForApp
import com.dalsaLix.manager.connection.StableConnectionManager.isConnectedState
import com.dalsaLix.manager.connection.StableConnectionManager.isOnTunnelNetwork
import com.dalsaLix.manager.connection.StableConnectionManager.isPathWanted
import com.dalsaLix.manager.connection.StableConnectionManager.isSwitchCheckDeferredByPause
import com.dalsaLix.manager.connection.StableConnectionManager.isTunnelActive
import com.dalsaLix.manager.connection.StableConnectionManager.isTunnelHeld
import com.dalsaLix.manager.connection.StableConnectionManager.parkStalledTunnelNode
import com.dalsaLix.manager.connection.StableConnectionManager.taggedTimber
import com.dalsaLix.storage.domain.utils.system.StorageGateway

import org.telegram.messenger.AndroidUtilities

/**
 * Judges the current account's connection while the path is wanted: when the
 * account is not connected it runs the managed proxy switch check, or looks
 * again in 10 seconds when the check has to wait.
 */
internal class SwitchManagedProxyRunnable : Runnable {
    override fun run() {
        // When the path is not wanted the run ends without rescheduling, so the checks stop until
        // something posts this again.
        if (isPathWanted()) {
            if (!isConnectedState(connectionsManager(currentAccount).connectionState)) {
                // Connections are paused: check the path while paused and look again later.
                if (connectionsManager(currentAccount).pauseTime != 0L) {
                    // Set so that the first round after the pause ends is skipped instead of
                    // judged at once.
                    isSwitchCheckDeferredByPause = true
                    checkPathWhilePaused()
                    // While connections stay paused this reposts itself every 10 000 ms.
                    AndroidUtilities.runOnUIThread(this, 10000)
                    return
                }
                // First round after the pause ended: skip it and look again later.
                if (isSwitchCheckDeferredByPause) {
                    isSwitchCheckDeferredByPause = false
                    AndroidUtilities.runOnUIThread(this, 10000)
                    return
                }
                // No usable network: look again later.
                if (!hasNetworkForApp()) {
                    AndroidUtilities.runOnUIThread(this, 10000)
                    return
                }
                // Whether the tunnel carries the current account.
                val thisCarried = currentAccount in accountsCarriedByTunnel
                // Parking needs an active tunnel that is not held and the device on the tunnel
                // network. An empty carried set counts as carrying this account.
                if (isTunnelActive() && (thisCarried || accountsCarriedByTunnel.isEmpty())
                    && !isTunnelHeld() && isOnTunnelNetwork()) {
                    // A stalled tunnel carrying this account, or no account at all, gets its node parked.
                    parkStalledTunnelNode(thisCarried)
                }
                // Runs whether or not a node was parked, so parking always happens before the
                // switch check.
                checkAndSwitchManagedProxy("connection_state")
                return
            }
            // When connected, the run ends without rescheduling itself.
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} switch check | " + "the current account is connected, nothing to judge")
            }
        }
    }
}
