package com.dalsaLix.storage.data.manager

import com.facebook.flipper.plugins.network.NetworkFlipperPlugin

// Written by data-net (the network module reads it); the debug inspector stays off unless a debug build turns it on.
/** The Flipper debug inspector: when enabled, the network clients report their calls to its network plugin. */
object FlipperManager {
    var isFlipperEnabled: Boolean = false

    val networkFlipperPlugin: NetworkFlipperPlugin by lazy { NetworkFlipperPlugin() }
}
