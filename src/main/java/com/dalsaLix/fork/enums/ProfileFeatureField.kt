package com.dalsaLix.fork.enums

/**
 * The app's feature rows of a profile that can be hidden.
 */
enum class ProfileFeatureField {
	TOPICS,
	BOOKMARKS,
	MUSIC,
	ALBUMS,
}
