package com.dalsaLix.fork.enums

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
	TRAVEL,
}
