/*
 * Lists the music screen's tabs, each tied to the empty-state cell it shows when it has no
 * content. ALBUMS is the default, and each tab's title comes from a fork string resource.
 */
package com.dalsaLix.ui.music

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.model.dialog.EmptyCellType
import com.dalsaLix.storage.data.utils.extentions.IDefaultProvider
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

enum class MusicTabType(val emptyCellType: EmptyCellType) : IDefaultProvider, ITitleProvider {
	ALBUMS(EmptyCellType.MUSIC_ALBUMS),
	CHANNELS(EmptyCellType.MUSIC_CHANNELS),
	BOTS(EmptyCellType.MUSIC_BOTS);

	/**
	 * Returns ALBUMS whichever constant it is read from.
	 */
	override val default: MusicTabType
		get() = ALBUMS

	override val title: String
		get() = when (this) {
			ALBUMS -> forkString(R.string.music_albums_tab)
			CHANNELS -> forkString(R.string.music_channels_tab)
			BOTS -> forkString(R.string.music_bots_tab)
		}
}
