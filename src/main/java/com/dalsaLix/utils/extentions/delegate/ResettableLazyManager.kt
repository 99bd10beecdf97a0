/*
 * Collects resettable delegates and resets them as a group. The list is emptied after reset
 * because each delegate registers itself again on its next first read; every access is
 * synchronized on the list.
 */
package com.dalsaLix.utils.extentions.delegate

import java.util.LinkedList

class ResettableLazyManager {

    private val managedDelegates = LinkedList<Resettable>()

    fun register(managed: Resettable) {
        synchronized(managedDelegates) {
            managedDelegates.add(managed)
        }
    }

    fun reset() {
        synchronized(managedDelegates) {
            managedDelegates.iterator().run {
                while (hasNext()) {
                    next().reset()
                }
            }
            managedDelegates.clear()
        }
    }

    fun destroy() {
        // Drops the delegates without resetting them, so their current values stay.
        synchronized(managedDelegates) { managedDelegates.clear() }
    }
}
