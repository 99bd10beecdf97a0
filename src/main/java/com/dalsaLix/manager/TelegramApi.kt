/*
 * Declares the Telegram operations the app calls through RxJava: lookups of users, chats, invites
 * and sticker sets, joining and leaving channels, starting bots and reading sessions. Every call
 * returns an Observable except removeWebApp, which returns a Completable, and
 * putUserInCacheIfNeeded, which returns nothing.
 */
package com.dalsaLix.manager

import io.reactivex.Completable
import io.reactivex.Observable

import org.telegram.tgnet.TLRPC

interface TelegramApi {

    fun getFullUserInfoById(id: Long, accountNum: Int = -1, forceCache: Boolean = false): Observable<TLRPC.UserFull>

    fun getUserInfoByUsername(username: String, accountNum: Int = -1): Observable<TLRPC.User>

    fun getChatInfoByUsername(username: String, accountNum: Int = -1): Observable<TLRPC.Chat>

    /**
     * Results typed as Any carry no payload type in the contract, so callers cannot rely on a
     * specific value.
     */
    fun unblockPeer(userId: Long, accountNum: Int): Observable<Any>

    fun subscribeToChannel(chat: TLRPC.Chat, shouldAlert: Boolean = false, accountNum: Int = -1): Observable<TLRPC.Chat>

    fun checkChatInvite(inviteHash: String, accountNum: Int): Observable<TLRPC.ChatInvite>

    fun importChatInvite(inviteHash: String, accountNum: Int): Observable<TLRPC.Chat>

    fun leaveChat(chat: TLRPC.Chat, accountNum: Int, archived: Boolean): Observable<Any>

    fun getStickerPackByName(shortName: String, isEmoji: Boolean): Observable<TLRPC.TL_messages_stickerSet>

    fun putUserInCacheIfNeeded(user: TLRPC.User)

    fun getAccountSessions(): Observable<Any>

    fun getFirstChatMessageDate(chatId: Long, accountNum: Int): Observable<Int>

    fun getInlineBot(username: String, userId: Long, startMode: Long): Observable<Any>

    fun getRecentMiniApps(): Observable<List<TLRPC.User>>

    fun startBot(user: TLRPC.User, botUid: String, accountNum: Int): Observable<Any>

    fun getMessageLinkPattern(accountNum: Int, chat: TLRPC.Chat): Observable<Any>

    fun removeWebApp(invokeSource: Long): Completable

    /**
     * The empty companion object lets extension members be declared on TelegramApi itself.
     */
    companion object
}
