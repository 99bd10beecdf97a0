/*
 * Describes the buttons of the chat attach menu. Each constant carries an icon resource copied
 * from the iconToFilled of a glass tab animation, and it also exposes a localized title and a
 * theme background color key. Both values are chosen by exhaustive when blocks that list every
 * constant, so a new constant fails to compile until it gets both a title and a background key.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.glass.GlassTabView

enum class ChatAttachAlertButtonType(
	val iconResId: Int,
): ITitleProvider {
	DOCUMENTS(GlassTabView.TabAnimation.FILES.iconToFilled),
	GEO(GlassTabView.TabAnimation.LOCATION.iconToFilled),
	POLL(GlassTabView.TabAnimation.POLL.iconToFilled),
	MUSIC(GlassTabView.TabAnimation.MUSIC.iconToFilled),
	CONTACT(GlassTabView.TabAnimation.CONTACTS.iconToFilled),
	CHECKLIST(GlassTabView.TabAnimation.CHECKLIST.iconToFilled),
	ARTICLE(GlassTabView.TabAnimation.ARTICLE.iconToFilled),

	// Reuses the GRAM tab icon
	MONEY(GlassTabView.TabAnimation.GRAM.iconToFilled);

	override val title: String
		get() = when (this) {
			DOCUMENTS		-> telegramString(R.string.ChatDocument)
			GEO				-> telegramString(R.string.ChatLocation)
			POLL			-> telegramString(R.string.Poll)
			MUSIC			-> telegramString(R.string.AttachMusic)
			CONTACT			-> telegramString(R.string.AttachContact)
			CHECKLIST		-> telegramString(R.string.Todo)
			ARTICLE			-> telegramString(R.string.AttachArticle)
			MONEY			-> telegramString(R.string.WalletAttachMoney)
		}

	/**
	 * Several buttons share a background color. DOCUMENTS, ARTICLE and MONEY all resolve to the
	 * gallery background key, while CHECKLIST uses the templates key.
	 */
	val backgroundColorKey: Int
		get() = when (this) {
			DOCUMENTS	-> Theme.key_chat_attachGalleryBackground
			GEO			-> Theme.key_chat_attachLocationBackground
			POLL		-> Theme.key_chat_attachPollBackground
			MUSIC		-> Theme.key_chat_attachAudioBackground
			CONTACT		-> Theme.key_chat_attachContactBackground
			CHECKLIST	-> Theme.key_chat_attachTemplatesBackground
			ARTICLE		-> Theme.key_chat_attachGalleryBackground
			MONEY		-> Theme.key_chat_attachGalleryBackground
		}
}
