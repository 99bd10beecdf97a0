package com.dalsaLix.fork.enums

import org.telegram.messenger.R

/**
 * Icons a user topic (a group of dialogs) can show.
 */
enum class TopicIconType {
	FOLDER,
	STAR,
	HEART,
	WORK,
	HOME,
	GAMES,
	MUSIC,
	TRAVEL;

	/** The icon that a topic of this type shows (TopicView, TopicsChooserDialog). */
	val iconResId: Int
		get() = when (this) {
			FOLDER -> R.drawable.fork_filter_icon_folder
			STAR -> R.drawable.fork_filter_icon_star
			HEART -> R.drawable.fork_filter_icon_heart
			WORK -> R.drawable.fork_filter_icon_suitcase
			HOME -> R.drawable.fork_filter_icon_home
			GAMES -> R.drawable.fork_filter_icon_game
			MUSIC -> R.drawable.fork_filter_icon_headset
			TRAVEL -> R.drawable.fork_filter_icon_plane
		}
}
