/*
 * Lists the two avatar badges, each mapped to one of the app's strings for its title.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

/**
 * Badges a recent dialog can show over its avatar.
 */
enum class RecentDialogsBadgeType : ITitleProvider {
	UNREAD_COUNT,
	ONLINE;

	override val title: String
		get() = when (this) {
			// Each entry maps to exactly one string; a new entry needs its own branch here, or
			// this when will not compile.
			UNREAD_COUNT -> forkString(R.string.recent_dialogs_badge_unread)
			ONLINE -> forkString(R.string.recent_dialogs_badge_online)
		}
}
