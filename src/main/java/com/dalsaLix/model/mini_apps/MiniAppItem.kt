/*
 * Models mini-app list entries as either a field-less Placeholder or a Data record for one
 * bot-backed app.
 */
package com.dalsaLix.model.mini_apps

import com.dalsaLix.model.common.NoChildNode

import org.telegram.tgnet.TLRPC

sealed class MiniAppItem : NoChildNode() {

    /**
     * A single shared instance, so every placeholder is the same object.
     */
    object Placeholder : MiniAppItem()

    data class Data(
        val botUsername: String,
        val launchLink: String,
        val botUser: TLRPC.User,
        val title: String,
        val description: String,
        val buttonText: String,
        val isPinned: Boolean,
        val isRecent: Boolean,
    ): MiniAppItem() {

        /**
         * Compares every property except botUser, so entries built from different user objects but
         * with matching text and flags count as having the same contents.
         */
        fun areContentsTheSame(otherItem: Data): Boolean {
            return botUsername == otherItem.botUsername
                    && launchLink == otherItem.launchLink
                    && title == otherItem.title
                    && description == otherItem.description
                    && buttonText == otherItem.buttonText
                    && isRecent == otherItem.isRecent
                    && isPinned == otherItem.isPinned
        }
    }
}
