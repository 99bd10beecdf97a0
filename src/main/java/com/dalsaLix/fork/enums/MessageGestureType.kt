/*
 * Pairs each message gesture with the quick action it starts with and whether it is on at first;
 * only SWIPE_LEFT starts on, set to REPLY.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import org.telegram.messenger.R

/**
 * Gestures on a message, each with its default quick action.
 */
enum class MessageGestureType(
	val defaultAction: MessageQuickAction,
	val isEnabledByDefault: Boolean,
) {
	SWIPE_LEFT(MessageQuickAction.REPLY, true),
	SWIPE_RIGHT(MessageQuickAction.NONE, false),
	DOUBLE_TAP(MessageQuickAction.NONE, false);

	val title: String
		get() = when (this) {
			SWIPE_LEFT -> forkString(R.string.settings_quick_actions_swipe_left)
			SWIPE_RIGHT -> forkString(R.string.settings_quick_actions_swipe_right)
			// Double tap uses the messenger's own label, while both swipes use the app's strings.
			DOUBLE_TAP -> telegramString(R.string.DoubleTapSetting)
		}
}
