/*
 * Lists AI dialog kinds; each title is taken from the title of whatever mapToBase returns.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.mapper.mapToBase
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider

enum class AiDialogType : ITitleProvider {
	CHAT, GROUP, CHANNEL, BOT;

	override val title: String get() = mapToBase().title
}
