package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

/**
 * Items of the photo viewer's menu that can be switched off.
 */
enum class PhotoViewerMenuItemType : ITitleProvider {
	FORWARD,
	COPY,
	DELETE;

	override val title: String
		get() = when (this) {
			FORWARD -> telegramString(R.string.Forward)
			COPY -> telegramString(R.string.Copy)
			DELETE -> telegramString(R.string.Delete)
		}
}
