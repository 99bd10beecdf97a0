package com.dalsaLix.fork.enums

import com.dalsaLix.fork.mapper.mapToBase
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider

/**
 * buttons: the panel buttons that the dialog type can show (a channel's messages take no reply).
 */
enum class MultiPanelDialogType(val buttons: List<MultiPanelButtonType>) : ITitleProvider {
	CHAT(MultiPanelButtonType.entries),
	GROUP(MultiPanelButtonType.entries),
	CHANNEL(MultiPanelButtonType.entries - MultiPanelButtonType.REPLY),
	BOT(MultiPanelButtonType.entries),
	TOPIC(MultiPanelButtonType.entries);

	override val title: String get() = mapToBase().title
}
