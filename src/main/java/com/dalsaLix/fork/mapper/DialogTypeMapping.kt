/*
 * Translates the shared DialogType into the narrower dialog-type enums used by the multi-panel,
 * attach-alert, unread, reactions, AI and recent features, and translates each one back. The
 * forward functions accept a null receiver and return null for it; the reverse ones take non-null
 * values and always produce a DialogType. Every when is exhaustive over its enum, so adding a
 * DialogType entry stops compilation until each forward mapper chooses its counterpart. Not every
 * round trip is lossless, because TOPIC is dropped or merged in some targets.
 */
package com.dalsaLix.fork.mapper

import com.dalsaLix.fork.enums.AiDialogType
import com.dalsaLix.fork.enums.ChatAttachAlertDialogType
import com.dalsaLix.fork.enums.DialogType
import com.dalsaLix.fork.enums.MultiPanelDialogType
import com.dalsaLix.fork.enums.ReactionsDialogType
import com.dalsaLix.fork.enums.RecentDialogType
import com.dalsaLix.fork.enums.UnreadDialogType

fun DialogType?.mapToMultiPanel(): MultiPanelDialogType? = when (this) {
    DialogType.CHAT -> MultiPanelDialogType.CHAT
    DialogType.GROUP -> MultiPanelDialogType.GROUP
    DialogType.CHANNEL -> MultiPanelDialogType.CHANNEL
    DialogType.BOT -> MultiPanelDialogType.BOT
    DialogType.TOPIC -> MultiPanelDialogType.TOPIC
    null -> null
}

fun DialogType?.mapToChatAttachAlert(): ChatAttachAlertDialogType? = when (this) {
    DialogType.CHAT -> ChatAttachAlertDialogType.CHAT
    DialogType.GROUP -> ChatAttachAlertDialogType.GROUP
    DialogType.CHANNEL -> ChatAttachAlertDialogType.CHANNEL
    DialogType.BOT -> ChatAttachAlertDialogType.BOT
    DialogType.TOPIC -> ChatAttachAlertDialogType.TOPIC
    null -> null
}

/**
 * UnreadDialogType has no topic entry, so TOPIC yields null exactly as a null receiver does, and
 * callers cannot tell the two apart from the result.
 */
fun DialogType?.mapToUnread(): UnreadDialogType? = when (this) {
    DialogType.CHAT -> UnreadDialogType.CHAT
    DialogType.GROUP -> UnreadDialogType.GROUP
    DialogType.CHANNEL -> UnreadDialogType.CHANNEL
    DialogType.BOT -> UnreadDialogType.BOT
    null -> null
    DialogType.TOPIC -> null
}

/**
 * As in mapToUnread, TOPIC maps to null because ReactionsDialogType has no topic value.
 */
fun DialogType?.mapToReactions(): ReactionsDialogType? = when (this) {
    DialogType.CHAT -> ReactionsDialogType.CHAT
    DialogType.GROUP -> ReactionsDialogType.GROUP
    DialogType.CHANNEL -> ReactionsDialogType.CHANNEL
    DialogType.BOT -> ReactionsDialogType.BOT
    null -> null
    DialogType.TOPIC -> null
}

fun DialogType?.mapToAi(): AiDialogType? = when (this) {
    DialogType.CHAT -> AiDialogType.CHAT
    DialogType.GROUP -> AiDialogType.GROUP
    DialogType.CHANNEL -> AiDialogType.CHANNEL
    DialogType.BOT -> AiDialogType.BOT
    // Topics are treated as groups here, so TOPIC.mapToAi().mapToBase() returns GROUP, not TOPIC.
    DialogType.TOPIC -> AiDialogType.GROUP
    null -> null
}

fun DialogType?.mapToRecent(): RecentDialogType? = when (this) {
    DialogType.CHAT -> RecentDialogType.CHAT
    DialogType.GROUP -> RecentDialogType.GROUP
    DialogType.CHANNEL -> RecentDialogType.CHANNEL
    DialogType.BOT -> RecentDialogType.BOT
    DialogType.TOPIC -> RecentDialogType.TOPIC
    null -> null
}

/**
 * The multi-panel, attach-alert and recent reverse mappings are exact inverses of their forward
 * functions for every non-null DialogType.
 */
fun MultiPanelDialogType.mapToBase(): DialogType = when (this) {
    MultiPanelDialogType.CHAT -> DialogType.CHAT
    MultiPanelDialogType.GROUP -> DialogType.GROUP
    MultiPanelDialogType.CHANNEL -> DialogType.CHANNEL
    MultiPanelDialogType.BOT -> DialogType.BOT
    MultiPanelDialogType.TOPIC -> DialogType.TOPIC
}

fun ChatAttachAlertDialogType.mapToBase(): DialogType = when (this) {
    ChatAttachAlertDialogType.CHAT -> DialogType.CHAT
    ChatAttachAlertDialogType.GROUP -> DialogType.GROUP
    ChatAttachAlertDialogType.CHANNEL -> DialogType.CHANNEL
    ChatAttachAlertDialogType.BOT -> DialogType.BOT
    ChatAttachAlertDialogType.TOPIC -> DialogType.TOPIC
}

/**
 * UnreadDialogType, ReactionsDialogType and AiDialogType each have four entries, so these reverse
 * mappings never produce TOPIC.
 */
fun UnreadDialogType.mapToBase(): DialogType = when (this) {
    UnreadDialogType.CHAT -> DialogType.CHAT
    UnreadDialogType.GROUP -> DialogType.GROUP
    UnreadDialogType.CHANNEL -> DialogType.CHANNEL
    UnreadDialogType.BOT -> DialogType.BOT
}

fun ReactionsDialogType.mapToBase(): DialogType = when (this) {
    ReactionsDialogType.CHAT -> DialogType.CHAT
    ReactionsDialogType.GROUP -> DialogType.GROUP
    ReactionsDialogType.CHANNEL -> DialogType.CHANNEL
    ReactionsDialogType.BOT -> DialogType.BOT
}

fun AiDialogType.mapToBase(): DialogType = when (this) {
    AiDialogType.CHAT -> DialogType.CHAT
    AiDialogType.GROUP -> DialogType.GROUP
    AiDialogType.CHANNEL -> DialogType.CHANNEL
    AiDialogType.BOT -> DialogType.BOT
}

fun RecentDialogType.mapToBase(): DialogType = when (this) {
    RecentDialogType.CHAT -> DialogType.CHAT
    RecentDialogType.GROUP -> DialogType.GROUP
    RecentDialogType.CHANNEL -> DialogType.CHANNEL
    RecentDialogType.BOT -> DialogType.BOT
    RecentDialogType.TOPIC -> DialogType.TOPIC
}
