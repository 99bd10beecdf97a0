/*
 * Lists, for each kind of dialog, the attach-menu buttons it offers, and titles each kind through
 * mapToBase. Each list keeps the same button order. Only CHAT includes MONEY, CHANNEL also drops
 * CHECKLIST, and BOT keeps just documents, location, music and contact.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.enums.ChatAttachAlertButtonType.ARTICLE
import com.dalsaLix.fork.enums.ChatAttachAlertButtonType.CHECKLIST
import com.dalsaLix.fork.enums.ChatAttachAlertButtonType.CONTACT
import com.dalsaLix.fork.enums.ChatAttachAlertButtonType.DOCUMENTS
import com.dalsaLix.fork.enums.ChatAttachAlertButtonType.GEO
import com.dalsaLix.fork.enums.ChatAttachAlertButtonType.MONEY
import com.dalsaLix.fork.enums.ChatAttachAlertButtonType.MUSIC
import com.dalsaLix.fork.enums.ChatAttachAlertButtonType.POLL
import com.dalsaLix.fork.mapper.mapToBase
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider

/**
 * buttons: the attach-menu buttons that the dialog type offers, all on by default.
 */
enum class ChatAttachAlertDialogType(val buttons: List<ChatAttachAlertButtonType>) : ITitleProvider {
	CHAT(listOf(DOCUMENTS, GEO, POLL, MUSIC, CONTACT, CHECKLIST, ARTICLE, MONEY)),
	GROUP(listOf(DOCUMENTS, GEO, POLL, MUSIC, CONTACT, CHECKLIST, ARTICLE)),
	CHANNEL(listOf(DOCUMENTS, GEO, POLL, MUSIC, CONTACT, ARTICLE)),
	BOT(listOf(DOCUMENTS, GEO, MUSIC, CONTACT)),
	TOPIC(listOf(DOCUMENTS, GEO, POLL, MUSIC, CONTACT, CHECKLIST, ARTICLE));

	/**
	 * The title comes from the base dialog type that mapToBase returns, so this enum holds no
	 * strings of its own.
	 */
	override val title: String get() = mapToBase().title
}
