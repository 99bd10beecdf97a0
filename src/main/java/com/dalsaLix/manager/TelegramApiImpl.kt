/*
 * Turns each call into an Observable whose work runs on subscribe: request() sends one TL request
 * per subscription, and the map or doOnNext steps after it store the returned users and chats in
 * the account's MessagesController before callers see the value. Username lookups share resolve().
 * Calls without a network request wrap MessagesController or MediaDataController work in
 * fromCallable, create or fromAction.
 */
package com.dalsaLix.manager

import io.reactivex.Completable
import io.reactivex.Observable
import org.telegram.messenger.ChatObject
import org.telegram.messenger.MediaDataController
import org.telegram.messenger.MessagesController
import org.telegram.messenger.UserConfig
import org.telegram.messenger.Utilities
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLObject
import org.telegram.tgnet.TLRPC

/**
 * [TelegramApi] over the messenger core: each call is one request through the account's
 * ConnectionsManager, and what comes back is put into its MessagesController. An account of -1 is
 * the selected one.
 */
class TelegramApiImpl : TelegramApi {

    /**
     * Any value other than -1 is used as the slot number unchanged; for -1,
     * UserConfig.selectedAccount is read again on each call.
     */
    private fun account(accountNum: Int) = if (accountNum == -1) UserConfig.selectedAccount else accountNum

    private fun controller(accountNum: Int) = MessagesController.getInstance(account(accountNum))

    /**
     * Emits at most one value: an error carrying the server's code and text, an error when neither
     * a response nor an error arrives, or the response followed by completion. The cast to T is
     * unchecked, so a response of another type fails only where it is first used as T.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : TLObject> request(accountNum: Int, request: TLObject): Observable<T> = Observable.create { emitter ->
        ConnectionsManager.getInstance(account(accountNum)).sendRequest(request) { response, error ->
            when {
                error != null -> emitter.tryOnError(IllegalStateException("${error.code} ${error.text}"))
                response == null -> emitter.tryOnError(IllegalStateException("no answer"))
                else -> {
                    emitter.onNext(response as T)
                    emitter.onComplete()
                }
            }
        }
    }

    private fun resolve(username: String, accountNum: Int): Observable<TLRPC.TL_contacts_resolvedPeer> =
        request<TLRPC.TL_contacts_resolvedPeer>(accountNum, TLRPC.TL_contacts_resolveUsername().apply {
            this.username = username.removePrefix("@")
        }).doOnNext {
            controller(accountNum).putUsers(it.users, false)
            controller(accountNum).putChats(it.chats, false)
        }

    override fun getFullUserInfoById(id: Long, accountNum: Int, forceCache: Boolean): Observable<TLRPC.UserFull> {
        val cached = controller(accountNum).getUserFull(id)
        // With forceCache set and a cached UserFull, no request is sent; otherwise a request goes
        // out even when a cached copy exists.
        if (forceCache && cached != null) return Observable.just(cached)
        return request<TLRPC.TL_users_userFull>(accountNum, TLRPC.TL_users_getFullUser().apply {
            this.id = controller(accountNum).getInputUser(id)
        }).map {
            // The answer's users and chats are cached along with the UserFull, which is also the
            // emitted value.
            controller(accountNum).putUsers(it.users, false)
            controller(accountNum).putChats(it.chats, false)
            controller(accountNum).putUserFull(it.full_user)
            it.full_user
        }
    }

    override fun getUserInfoByUsername(username: String, accountNum: Int): Observable<TLRPC.User> =
        resolve(username, accountNum).map { resolved ->
            val userId = (resolved.peer as? TLRPC.TL_peerUser)?.user_id
            // When the peer is not a user, userId is null, no user's id equals it, and the lookup
            // ends in an error.
            resolved.users.firstOrNull { it.id == userId } ?: throw IllegalStateException("@$username is not a user")
        }

    override fun getChatInfoByUsername(username: String, accountNum: Int): Observable<TLRPC.Chat> =
        resolve(username, accountNum).map { resolved ->
            val chatId = (resolved.peer as? TLRPC.TL_peerChannel)?.channel_id
            // Only a TL_peerChannel peer yields a chat; any other peer ends in an error.
            resolved.chats.firstOrNull { it.id == chatId } ?: throw IllegalStateException("@$username is not a channel")
        }

    override fun unblockPeer(userId: Long, accountNum: Int): Observable<Any> =
        Observable.fromCallable {
            // Runs on subscribe and always emits true, whatever the unblock itself leads to.
            controller(accountNum).unblockPeer(userId)
            true
        }

    override fun subscribeToChannel(chat: TLRPC.Chat, shouldAlert: Boolean, accountNum: Int): Observable<TLRPC.Chat> =
        request<TLRPC.Updates>(accountNum, TLRPC.TL_channels_joinChannel().apply {
            channel = MessagesController.getInputChannel(chat)
        }).map {
            // Applies the join's updates, then returns the cached chat, falling back to the passed
            // chat when the cache has none.
            controller(accountNum).processUpdates(it, false)
            controller(accountNum).getChat(chat.id) ?: chat
        }

    override fun checkChatInvite(inviteHash: String, accountNum: Int): Observable<TLRPC.ChatInvite> =
        request<TLRPC.ChatInvite>(accountNum, TLRPC.TL_messages_checkChatInvite().apply { hash = inviteHash })
            .doOnNext { invite -> invite.chat?.let { controller(accountNum).putChat(it, false) } }

    override fun importChatInvite(inviteHash: String, accountNum: Int): Observable<TLRPC.Chat> =
        request<TLRPC.Updates>(accountNum, TLRPC.TL_messages_importChatInvite().apply { hash = inviteHash })
            .map { updates ->
                controller(accountNum).putChats(updates.chats, false)
                // The first chat of the updates is emitted; an answer with no chats becomes an
                // error.
                updates.chats.firstOrNull() ?: throw IllegalStateException("the invite joined no chat")
            }

    override fun leaveChat(chat: TLRPC.Chat, accountNum: Int, archived: Boolean): Observable<Any> =
        if (ChatObject.isChannel(chat)) {
            // Channels leave through a request whose updates are then applied; other chats have
            // their dialog deleted under the negated id, e.g. chat 42 as dialog -42.
            request<TLRPC.Updates>(accountNum, TLRPC.TL_channels_leaveChannel().apply {
                channel = MessagesController.getInputChannel(chat)
            }).map<Any> {
                controller(accountNum).processUpdates(it, false)
                true
            }
        } else {
            Observable.fromCallable {
                controller(accountNum).deleteDialog(-chat.id, 0)
                true
            }
        }

    // The set as the account's sticker sets know it; an unknown set is an error.
    override fun getStickerPackByName(shortName: String, isEmoji: Boolean): Observable<TLRPC.TL_messages_stickerSet> =
        Observable.create { emitter ->
            val input = TLRPC.TL_inputStickerSetShortName().apply { short_name = shortName }
            // Always uses the selected account. A set given to the callback is emitted and
            // completed; a null set becomes an error.
            MediaDataController.getInstance(account(-1)).getStickerSet(input, null, false, false) { set ->
                if (set != null) {
                    emitter.onNext(set)
                    emitter.onComplete()
                } else {
                    emitter.tryOnError(IllegalStateException("sticker set $shortName not found"))
                }
            }
        }

    override fun putUserInCacheIfNeeded(user: TLRPC.User) {
        val controller = controller(-1)
        // Only a user unknown to the cache is stored, so an existing cached entry is never
        // replaced.
        if (controller.getUser(user.id) == null) controller.putUser(user, false)
    }

    /**
     * Always fails on subscribe; no request is sent.
     */
    override fun getAccountSessions(): Observable<Any> = notServed("getAccountSessions")

    override fun getFirstChatMessageDate(chatId: Long, accountNum: Int): Observable<Int> =
        request<TLRPC.messages_Messages>(accountNum, TLRPC.TL_messages_getHistory().apply {
            peer = controller(accountNum).getInputPeer(chatId)
            // Asks for at most one message, starting from message id 1 shifted by add_offset -1;
            // the smallest date among the returned messages is emitted, and an empty answer is an
            // error.
            offset_id = 1
            add_offset = -1
            limit = 1
        }).map { history ->
            history.messages.minOfOrNull { it.date } ?: throw IllegalStateException("chat $chatId has no messages")
        }

    // AuthHelper asks the sign-in bot (startMode: its id) with the query in username; the answer only says the bot was asked.
    override fun getInlineBot(username: String, userId: Long, startMode: Long): Observable<Any> =
        request<TLRPC.TL_messages_botResults>(-1, TLRPC.TL_messages_getInlineBotResults().apply {
            bot = controller(-1).getInputUser(startMode)
            // An empty input peer names no chat for the query; the response is emitted unchanged.
            peer = TLRPC.TL_inputPeerEmpty()
            query = username
            offset = ""
        }).map { it }

    override fun getRecentMiniApps(): Observable<List<TLRPC.User>> = Observable.fromCallable {
        val account = account(-1)
        // Webapp hints whose bot is not in the user cache are dropped from the result.
        MediaDataController.getInstance(account).loadHints(true)
        MediaDataController.getInstance(account).webapps.mapNotNull { controller(account).getUser(it.peer.user_id) }
    }

    // The bot starts on a "/start" message with the start parameter, sent to its chat.
    override fun startBot(user: TLRPC.User, botUid: String, accountNum: Int): Observable<Any> =
        request<TLRPC.Updates>(accountNum, TLRPC.TL_messages_sendMessage().apply {
            peer = controller(accountNum).getInputPeer(user.id)
            // An empty botUid sends a bare /start, while botUid "ref1" sends "/start ref1". Each
            // request gets a fresh random random_id.
            message = if (botUid.isEmpty()) "/start" else "/start $botUid"
            random_id = Utilities.random.nextLong()
        }).map { it }

    override fun getMessageLinkPattern(accountNum: Int, chat: TLRPC.Chat): Observable<Any> = notServed("getMessageLinkPattern")

    override fun removeWebApp(invokeSource: Long): Completable = Completable.fromAction {
        // The removal runs on the selected account, and only when the Completable is subscribed.
        MediaDataController.getInstance(account(-1)).removeWebapp(invokeSource)
    }

    // The requests behind these calls are not in the messenger core stand-in.
    private fun <T> notServed(call: String): Observable<T> =
        Observable.error(IllegalStateException("$call: not served by the messenger core here"))
}
