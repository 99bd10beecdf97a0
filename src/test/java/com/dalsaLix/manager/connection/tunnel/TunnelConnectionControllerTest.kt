/*
 * Checks that selectAndStart walks the nodes in order. It skips a node whose port takes no
 * connection, starts the tunnel on the next node that accepts one, and reports that node and its
 * local port. The failed node is then left out of the raceable nodes for the same network key.
 */
package com.dalsaLix.manager.connection.tunnel

import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelConnectionControllerTest {

    /**
     * This is the network key that both selectAndStart and raceableNodes receive, so the skipped
     * node is recorded and checked under the same key.
     */
    private val network = "wifi:test"

    private fun node(id: String, port: Int) =
        TunnelNode(id = id, host = "127.0.0.1", port = port, uuid = "0f9f4f6e-5d3c-4b7a-9e21-1c2d3e4f5a6b")

    /**
     * Stops the tunnel and signals a network change after each test, so this walk's state is not
     * left for later tests.
     */
    @After
    fun stopTunnel() {
        TunnelConnectionController.stop()
        TunnelConnectionController.onNetworkChanged()
    }

    @Test
    fun walkParksANodeThatTakesNoConnectionAndStartsOnTheNext() {
        // The exit socket listens on a free loopback port and stays open for the whole block, so
        // node "2" accepts connections.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { exit ->
            val dead = node("1", ServerSocket(0).use { it.localPort })
            val live = node("2", exit.localPort)

            val outcome = TunnelConnectionController.selectAndStart(listOf(dead, live), network, "account")

            assertEquals(live, outcome?.node)
            assertEquals(outcome?.localPort, TunnelConnectionController.runningPort())
            assertTrue(TunnelConnectionController.verifyActive())
            // The failed node sits out on this network.
            assertEquals(listOf(live), TunnelConnectionController.raceableNodes(listOf(dead, live), network))
        }
    }
}
