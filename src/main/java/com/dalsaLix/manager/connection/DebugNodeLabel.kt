package com.dalsaLix.manager.connection

import com.dalsaLix.manager.connection.tunnel.TunnelNode

/**
 * Maps a node to its public identity when node lists are joined into debug strings.
 */
internal object DebugNodeLabel : (TunnelNode) -> CharSequence {
    /**
     * Returns the public identity alone, so a joined node list shows nothing else about each node.
     */
    override fun invoke(node: TunnelNode): CharSequence = node.publicIdentity()
}
