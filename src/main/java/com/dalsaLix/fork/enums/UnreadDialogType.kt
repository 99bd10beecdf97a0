/*
 * Four kinds of dialog, without TOPIC, each titled by the base type that mapToBase returns.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.mapper.mapToBase
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider

enum class UnreadDialogType : ITitleProvider {
	CHAT, GROUP, CHANNEL, BOT;

	override val title: String get() = mapToBase().title
}
