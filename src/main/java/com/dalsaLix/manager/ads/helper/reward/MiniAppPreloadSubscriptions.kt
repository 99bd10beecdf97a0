/*
 * Fans preload status out to everyone waiting on a rewarded type. add registers a listener with
 * its request id, onAttemptStarted sends each entry a loading notice, and onFinished sends the
 * final status and drops every listener for that type. Each entry reports "loading" at most once,
 * so repeated attempts do not repeat it.
 */
package com.dalsaLix.manager.ads.helper.reward

import com.dalsaLix.manager.ads.AdRewardedType
import java.util.EnumMap
import java.util.EnumSet

/**
 * Keeps preload status listeners per [AdRewardedType]; several listeners may wait on the same type.
 */
internal class MiniAppPreloadSubscriptions {

    private val entries = EnumMap<AdRewardedType, MutableList<Entry>>(AdRewardedType::class.java)

    fun add(
        type: AdRewardedType,
        reqId: String?,
        listener: MiniAppPreloadStatusListener,
        notifyAlreadyLoading: Boolean,
    ): Boolean {
        val list = entries.getOrPut(type) { mutableListOf() }
        // A duplicate must match both reqId (two nulls count as equal) and the same listener
        // instance; it is not added and the call returns false.
        if (list.any { it.reqId == reqId && it.listener === listener }) {
            return false
        }

        val entry = Entry(reqId, listener)
        list.add(entry)

        if (notifyAlreadyLoading) {
            entry.notifyLoading(type)
        }

        return true
    }

    fun onAttemptStarted(type: AdRewardedType) {
        // Loops over a copy, so a listener that subscribes from inside its callback does not
        // disturb the iteration.
        entries[type]?.toList()?.forEach { entry ->
            entry.notifyLoading(type)
        }
    }

    fun onFinished(type: AdRewardedType, status: String, detail: String?): Int {
        // The list is taken out of the map before anyone is notified, so a listener added during a
        // callback goes into a fresh list and waits for the next finish. The return value counts
        // the listeners told.
        val subscribers = entries.remove(type) ?: return 0
        subscribers.forEach { entry ->
            entry.notifyLoading(type)
            entry.listener.onPreloadStatus(type, status, detail, entry.reqId)
        }
        return subscribers.size
    }

    fun remove(listener: MiniAppPreloadStatusListener): Set<AdRewardedType> {
        val removed = EnumSet.noneOf(AdRewardedType::class.java)
        entries.forEach { (type, list) ->
            if (list.removeAll { it.listener === listener } && list.isEmpty()) {
                removed.add(type)
            }
        }
        removed.forEach(entries::remove)
        return removed
    }

    fun clear() {
        entries.clear()
    }

    private class Entry(
        val reqId: String?,
        val listener: MiniAppPreloadStatusListener,
    ) {
        private var loadingNotified = false

        fun notifyLoading(type: AdRewardedType) {
            if (loadingNotified) return
            loadingNotified = true
            listener.onPreloadStatus(type, "loading", null, reqId)
        }
    }
}
