/*
 * Defines countdown actions, each with a count, a final-action flag, a random chance that defaults
 * to 1f, and a derived preference key.
 */
package com.dalsaLix.fork.enums

enum class CountDownActionType(
	val count: Int,
	val isActionOnFinal: Boolean,
	val randomChance: Float = 1f
) {
	SHOW_KLIPY_GIFS_TOOLTIP(1, false),
	SHOW_KLIPY_CLIPS_TOOLTIP(1, false),
	;


	/**
	 * For example, SHOW_KLIPY_GIFS_TOOLTIP yields iMe_count_down_show_klipy_gifs_tooltip, so
	 * renaming a constant changes its key.
	 */
	val preferenceKey: String
		get() = "iMe_count_down_${name.lowercase()}"
}
