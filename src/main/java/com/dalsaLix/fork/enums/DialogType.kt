/*
 * Classifies a dialog as a chat, group, channel, bot or topic, each with a localized title and an
 * icon resource. The id-based lookup fetches the user or chat from MessagesController and then
 * classifies that object. A null object, or one that is neither a user nor a chat, yields null.
 */
package com.dalsaLix.fork.enums

import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.ChatObject
import org.telegram.messenger.DialogObject
import org.telegram.messenger.MessagesController
import org.telegram.messenger.R
import org.telegram.tgnet.TLObject
import org.telegram.tgnet.TLRPC

enum class DialogType(
	private val iconResId: Int
): ITitleProvider {
	CHAT(R.drawable.fork_topic_user),
	GROUP(R.drawable.fork_topic_group),
	CHANNEL(R.drawable.fork_topic_channel),
	BOT(R.drawable.msg_folders_bots),
	TOPIC(R.drawable.msg_topics);

	override val title: String
		get() = when (this) {
			CHAT    -> telegramString(R.string.PrivateChats)
			GROUP   -> telegramString(R.string.FilterGroups)
			CHANNEL -> telegramString(R.string.FilterChannels)
			BOT     -> telegramString(R.string.FilterBots)
			TOPIC   -> telegramString(R.string.Topics)
		}

	companion object {
		@JvmStatic
		fun getDialogType(id: Long, messagesController: MessagesController): DialogType? {
			// Non-user dialogs are fetched by the negated id, so a dialog id of -100 asks for chat
			// 100.
			val item = if (DialogObject.isUserDialog(id))
				messagesController.getUser(id)
			else
				messagesController.getChat(-id)

			return getDialogType(item)
		}

		@JvmStatic
		fun getDialogType(obj: TLObject?): DialogType? {
			return when (obj) {
				is TLRPC.User -> {
					when (obj.bot) {
						true  -> BOT
						false -> CHAT
					}
				}

				is TLRPC.Chat -> {
					val chat = obj
					// The order of these checks settles overlapping cases. A community becomes
					// GROUP before any other check runs. A mono forum becomes CHAT even if it is
					// also a forum. A forum that is also a channel becomes TOPIC, not CHANNEL.
					when {
						ChatObject.isCommunity(chat)  -> GROUP
						ChatObject.isMonoForum(chat)  -> CHAT
						ChatObject.isForum(chat)      -> TOPIC
						chat.isChannel()              -> CHANNEL
						else -> GROUP
					}
				}
				else -> null
			}
		}
	}
}
