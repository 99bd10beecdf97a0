package com.dalsaLix.fork.enums

/**
 * Gestures on a message, each with its default quick action.
 */
enum class MessageGestureType(
	val defaultAction: MessageQuickAction,
	val isEnabledByDefault: Boolean,
) {
	SWIPE_LEFT(MessageQuickAction.REPLY, true),
	SWIPE_RIGHT(MessageQuickAction.NONE, false),
	DOUBLE_TAP(MessageQuickAction.NONE, false),
}
