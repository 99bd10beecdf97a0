/*
 * Runs the automatic action behind a click on an own advertisement for the current account:
 * starting a bot, joining a channel or group, or opening a mini app. When the ad gives an undo
 * timeout and a fragment can show bulletins, it can also offer a timed undo bulletin that rolls
 * the action back. Each account has its own OwnAdClickActionState, which holds the running chain's
 * disposable, the visible undo bulletin, a subject marking an unfinished rollback, and sets of ids
 * that an undo armed for a forced retry. A call to execute disposes the account's previous chain,
 * hides its bulletin, waits for any rollback still in flight, then dispatches by action type, with
 * network work going through TelegramApi and UI steps moved onto the UI scheduler. Successes and
 * undos are reported to AdsManager, unexpected failures go to Sentry before the caller's onFailure
 * runs, and clear tears the state down for every account.
 */
package com.dalsaLix.manager.ads.own

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.manager.MessagesControllerHelper
import com.dalsaLix.manager.MessagesControllerNavigationSource
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionType
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import com.dalsaLix.utils.helper.BotDeepLinkParser
import com.dalsaLix.utils.helper.MiniAppsHelper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.subjects.CompletableSubject
import io.sentry.SentryLevel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AccountInstance
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ChatObject
import org.telegram.messenger.R
import org.telegram.messenger.SharedPrefsHelper
import org.telegram.messenger.UserObject
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.tl.TL_bots
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Components.Bulletin
import org.telegram.ui.Components.BulletinFactory

/**
 * State is kept per account number, so an execute call only cancels and waits on earlier work of
 * that same account.
 */
class OwnAdClickActionExecutor : KoinComponent {

    /**
     * Entries are compared against the reason produced by issueReason, which strips digits and any
     * text after " |", so an entry that contains digits could never match.
     */
    companion object {
        // Failure reasons that are expected outcomes and are not reported to Sentry
        private val EXPECTED_ACTION_ERRORS = setOf(
            "INVITE_REQUEST_SENT",
            "CHANNELS_TOO_MUCH",
            "USER_ALREADY_PARTICIPANT",
        )
    }

    /**
     * These are resolved lazily from Koin on first access through the inject delegate.
     */
    private val telegramApi by inject<TelegramApi>()
    private val messagesControllerHelper by inject<MessagesControllerHelper>()
    private val schedulersProvider by inject<SchedulersProvider>()
    private val resourceManager by inject<ResourceManager>()

    private val taggedTimber = TaggedTimber("Ads AutoAction")
    /**
     * Keyed by currentAccount. Entries are created on demand by getActionState and are removed
     * only when clear empties the whole map.
     */
    private val actionStates = ConcurrentHashMap<Int, OwnAdClickActionState>()

    /**
     * Disposes each account's running action and rollback, completes any rollback subject, drops
     * armed force ids and hides a pending bulletin, then empties the map, so the next execute
     * starts from a fresh state.
     */
    fun clear() {
        actionStates.values.forEach(::clearState)
        actionStates.clear()
    }

    /**
     * Wraps a bare url and type into AdvertisementClickActionData with fixed values for the
     * remaining fields and a constant view key, then delegates to the full overload.
     */
    fun execute(
        url: String,
        type: AdvertisementClickActionType,
        source: MessagesControllerNavigationSource?,
        onFailure: Callbacks.Callback1<Throwable>,
    ) {
        execute(
            viewKey = "untracked_action",
            clickAction = AdvertisementClickActionData(
                url,
                type,
                0,
                "",
                false,
            ),
            source = source,
            onFailure = onFailure,
        )
    }

    /**
     * Only one action chain per account is live at a time, because starting a new one disposes the
     * previous chain before anything else happens.
     */
    fun execute(
        viewKey: String,
        clickAction: AdvertisementClickActionData,
        source: MessagesControllerNavigationSource?,
        onFailure: Callbacks.Callback1<Throwable>,
    ) {
        // The captured instance is passed down the whole chain, so every later step, callback and
        // report uses this same account.
        val accountInstance = messagesControllerHelper.captureAccountInstance()
        val state = getActionState(accountInstance.currentAccount)

        // Disposing here drops whatever the previous chain had left to do, including its success
        // report and undo setup if they had not run yet.
        state.actionDisposable?.dispose()
        cancelPendingUndo(state)

        // A rollback still running from an earlier undo is awaited first, so the new action does
        // not overlap the leave, delete or block it would otherwise collide with. The rollback
        // itself is not disposed here.
        state.actionDisposable = awaitRollbackIfNeeded(state, clickAction)
            .andThen(executeAction(viewKey, accountInstance, state, clickAction, source))
            .observeOn(schedulersProvider.ui())
            .subscribe(
                {},
                { error ->
                    reportActionFailure(clickAction, error)
                    // The error arrives on the UI scheduler after it has been reported. It can be
                    // an OwnAdClickActionError that carries the original cause together with a
                    // lambda that opens the target.
                    onFailure.invoke(error)
                },
            )
    }

    /**
     * Unwraps an OwnAdClickActionError to its cause before deciding. Network failures, FLOOD_WAIT
     * reasons and the expected reasons are dropped, and everything else goes to Sentry as a
     * warning. Example: a cause with the message "FLOOD_WAIT_30" gives the reason "FLOOD_WAIT_",
     * which starts with FLOOD_WAIT and is skipped.
     */
    private fun reportActionFailure(clickAction: AdvertisementClickActionData, error: Throwable) {
        val cause = (error as? OwnAdClickActionError)?.cause ?: error
        val reason = cause.issueReason()
        if (cause.isNetworkIssue() || reason.startsWith("FLOOD_WAIT") || reason in EXPECTED_ACTION_ERRORS) {
            return
        }
        // An IllegalArgumentException, which this class uses for rejected urls and non-bot
        // targets, is sent by its reason only, with no throwable attached.
        SentryHelper.captureIssue(
            type = "own_ad_click_action_failed",
            message = "Own ad click action was not executed",
            tags = mapOf(
                "action_type" to clickAction.type.rawValue,
                "reason" to reason,
                "is_tracked" to clickAction.isTrackingEnabled.toString(),
            ),
            throwable = cause.takeUnless { it is IllegalArgumentException },
            level = SentryLevel.WARNING,
        )
    }

    /**
     * The when covers every AdvertisementClickActionType. Channel and group share one join path,
     * which then picks the invite flow or the username flow from the shape of the url.
     */
    private fun executeAction(
        viewKey: String,
        accountInstance: AccountInstance,
        state: OwnAdClickActionState,
        clickAction: AdvertisementClickActionData,
        source: MessagesControllerNavigationSource?,
    ): Completable {
        return when (clickAction.type) {
            AdvertisementClickActionType.START_BOT -> executeStartBot(viewKey, accountInstance, state, clickAction, source)
            AdvertisementClickActionType.SUBSCRIBE_CHANNEL,
            AdvertisementClickActionType.JOIN_GROUP,
            -> executeJoinAction(viewKey, accountInstance, state, clickAction, source)

            // The mini-app path takes no state, so it never arms a force id, never waits on a
            // rollback of its own and never offers an undo.
            AdvertisementClickActionType.OPEN_MINI_APP -> executeOpenMiniApp(viewKey, accountInstance, clickAction, source)
        }
    }

    /**
     * Resolves the bot by username, opens its chat with the start command, and then uses the
     * Boolean returned by awaitBotStartFired to decide whether to report success and offer an
     * undo. The undo deletes the dialog without revoking it and blocks the bot. It also arms a
     * force id, so the next start for that bot unblocks it and restarts it even if a dialog
     * exists.
     */
    private fun executeStartBot(
        viewKey: String,
        accountInstance: AccountInstance,
        state: OwnAdClickActionState,
        clickAction: AdvertisementClickActionData,
        source: MessagesControllerNavigationSource?,
    ): Completable {
        val uri = BotDeepLinkParser.parseUri(clickAction.url)
        // Validation failures are returned as error Completables rather than thrown, so they still
        // reach execute's error handler and onFailure.
        if (!BotDeepLinkParser.isTelegramUri(uri)) {
            return Completable.error(IllegalArgumentException("Ads auto action url is not a telegram link"))
        }

        val username = BotDeepLinkParser.extractUsername(uri)
        if (username.isNullOrBlank()) {
            return Completable.error(IllegalArgumentException("Ads auto action username is empty"))
        }

        // The parser splits the url into a visible command and a hidden start parameter, and
        // openBotChat receives the two separately.
        val startCommand = BotDeepLinkParser.resolveBotCommand(uri)

        return telegramApi
            .getUserInfoByUsername(username, accountInstance.currentAccount)
            .firstOrError()
            .flatMapCompletable { user ->
                if (!user.bot || user.id == accountInstance.userConfig.clientUserId) {
                    // Rejects a target that is not a bot, and also the current user's own account.
                    return@flatMapCompletable Completable.error(
                        IllegalArgumentException("Ads auto action target is not a bot | userId:${user.id}"),
                    )
                }

                // If this bot's chat is already open, the chat is only shaken. Nothing is started,
                // no success is reported and no undo is offered.
                if (messagesControllerHelper.isCurrentUserChatOpen(accountInstance, user.id, source)) {
                    logDebug { "same bot already open | userId:${user.id} account:${accountInstance.currentAccount} | no-op shake" }
                    return@flatMapCompletable runLocalUiAction {
                        messagesControllerHelper.shakeCurrentChatIfPossible(accountInstance, source)
                    }
                }

                // Armed by an undo, so the next start restarts the bot instead of being skipped
                val forceNextStart = state.forceNextBotStartIds.contains(user.id)
                if (forceNextStart) {
                    logDebug { "undo force path used | start-bot | userId:${user.id} account:${accountInstance.currentAccount}" }
                }

                // A forced start treats the bot as having no earlier dialog. That skips the
                // server-side block lookup below and keeps the undo from being suppressed later
                // on.
                val hadDialog = if (forceNextStart) {
                    false
                } else {
                    messagesControllerHelper.hasDialog(accountInstance, user.id)
                }

                // With an existing dialog, the blocked flag is fetched through
                // getFullUserInfoById. Otherwise the locally known value from isPeerBlocked is
                // used.
                val isBlockedSingle = if (hadDialog) {
                    telegramApi.getFullUserInfoById(user.id, accountInstance.currentAccount, true)
                        .firstOrError()
                        .map { it.blocked }
                } else {
                    Single.just(messagesControllerHelper.isPeerBlocked(accountInstance, user.id))
                }

                isBlockedSingle.flatMapCompletable { isBlocked ->
                    val shouldForceRestart = forceNextStart || isBlocked

                    // Unblocks before opening whenever the start is forced or the bot is blocked.
                    // For example, force=false and blocked=true still gives an unblock and passes
                    // forceRestart=true to openBotChat.
                    val unblockStep = if (shouldForceRestart) {
                        logDebug {
                            "bot unblock before start | userId:${user.id} force:$forceNextStart blocked:$isBlocked account:${accountInstance.currentAccount}"
                        }
                        telegramApi.unblockPeer(user.id, accountInstance.currentAccount).ignoreElements()
                    } else {
                        Completable.complete()
                    }

                    logDebug {
                        "auto start bot | userId:${user.id} hadDialog:$hadDialog forceRestart:$shouldForceRestart account:${accountInstance.currentAccount}"
                    }
                    // The Boolean from awaitBotStartFired is subscribed only after the unblock
                    // step and the openBotChat step have completed through andThen.
                    messagesControllerHelper.awaitBotStartFired(accountInstance, user.id, 4000L)
                        .let { botStartFired ->
                            unblockStep
                                .andThen(
                                    runLocalUiAction {
                                        // The same shouldForceRestart flag that triggered the
                                        // unblock is passed here, so a restart is requested for
                                        // both undo-armed and blocked bots.
                                        messagesControllerHelper.openBotChat(
                                            accountInstance,
                                            user,
                                            startCommand.visibleCommand,
                                            startCommand.hiddenStartParameter,
                                            source,
                                            shouldForceRestart,
                                        )
                                    },
                                )
                                .andThen(botStartFired)
                        }
                        .flatMapCompletable { botStartFired ->
                            logDebug {
                                "bot start fired observed:$botStartFired | userId:${user.id} account:${accountInstance.currentAccount}"
                            }

                            // The bookkeeping runs on the UI scheduler. The armed id is consumed
                            // once a forced start has run, whether or not the start was observed.
                            runLocalUiAction {
                                if (forceNextStart && state.forceNextBotStartIds.remove(user.id)) {
                                    logDebug {
                                        "undo force token consumed | start-bot | userId:${user.id} account:${accountInstance.currentAccount}"
                                    }
                                }

                                // Success is reported only when the start was observed.
                                if (botStartFired) {
                                    AdsManager.onOwnAdClickActionSucceeded(
                                        accountId = accountInstance.currentAccount,
                                        clientUserId = accountInstance.userConfig.clientUserId,
                                        viewKey = viewKey,
                                        action = clickAction,
                                        dialogId = user.id,
                                    )
                                }

                                // An undo is offered only for a start that was observed in a
                                // dialog that did not exist before. For example, fired=true with
                                // hadDialog=true is reported as a success but shows no undo, so
                                // the undo can never delete a chat the user already had.
                                if (!botStartFired || hadDialog) {
                                    if (botStartFired && hadDialog) {
                                        logDebug {
                                            "undo suppressed | dialog existed before ad | userId:${user.id} account:${accountInstance.currentAccount}"
                                        }
                                    }
                                    return@runLocalUiAction
                                }

                                showUndoIfNeeded(
                                    viewKey = viewKey,
                                    dialogId = user.id,
                                    accountInstance = accountInstance,
                                    state = state,
                                    clickAction = clickAction,
                                    visibleMessage = resourceManager.getString(
                                        R.string.fork_ads_action_started_bot,
                                        UserObject.getUserName(user),
                                    ),
                                ) {
                                    // The id is armed before the rollback starts, and it is kept
                                    // if the rollback fails. Either way, the next click for this
                                    // bot takes the forced path.
                                    state.forceNextBotStartIds.add(user.id)
                                    logDebug {
                                        "undo force token armed | start-bot | userId:${user.id} account:${accountInstance.currentAccount}"
                                    }

                                    val actionReason = "start-bot | userId:${user.id} | account:${accountInstance.currentAccount}"

                                    // Errors from the dialog deletion are logged, reported and
                                    // swallowed, so the block step that follows still runs.
                                    val rollbackAction = messagesControllerHelper
                                        .deleteDialogAwait(accountInstance, user.id, revoke = false)
                                        .onErrorComplete { error ->
                                            logError(error) {
                                                "deleteDialog wait failed | userId:${user.id} account:${accountInstance.currentAccount}"
                                            }
                                            reportUndoFailure(clickAction, error)
                                            true
                                        }
                                        .andThen(
                                            runLocalUiAction {
                                                // Blocking runs on the UI scheduler after the
                                                // deletion has finished or failed.
                                                messagesControllerHelper.blockPeer(accountInstance, user.id)
                                            },
                                        )

                                    startRollback(
                                        state = state,
                                        clickAction = clickAction,
                                        actionReason = actionReason,
                                        rollbackAction = rollbackAction,
                                    )
                                }
                            }
                        }
                }.onErrorResumeNext { error ->
                    Completable.error(
                        OwnAdClickActionError(error) {
                            // This wraps errors raised from the block check onward; the non-bot
                            // rejection and the shake path are not wrapped. The lambda it carries
                            // opens the bot's existing chat.
                            messagesControllerHelper.openExistingBotChat(accountInstance, user, source)
                        },
                    )
                }
            }
            .doOnComplete {
                logDebug { "start-bot success | url:${clickAction.url} account:${accountInstance.currentAccount}" }
            }
            .doOnError { error ->
                logError(error) { "start-bot error | url:${clickAction.url} account:${accountInstance.currentAccount}" }
            }
    }

    /**
     * Invite links, whose path is "+hash" or "joinchat/hash", go through the invite flow. Any
     * other Telegram url is treated as a public username.
     */
    private fun executeJoinAction(
        viewKey: String,
        accountInstance: AccountInstance,
        state: OwnAdClickActionState,
        clickAction: AdvertisementClickActionData,
        source: MessagesControllerNavigationSource?,
    ): Completable {
        val uri = BotDeepLinkParser.parseUri(clickAction.url)
        if (!BotDeepLinkParser.isTelegramUri(uri)) {
            return Completable.error(IllegalArgumentException("Ads auto action url is not a telegram link"))
        }

        val inviteHash = extractInviteHash(uri)
        return if (inviteHash.isNullOrBlank()) {
            executeJoinByUsername(viewKey, accountInstance, state, clickAction, uri, source)
        } else {
            executeJoinByInvite(viewKey, accountInstance, state, clickAction, inviteHash, source)
        }
    }

    /**
     * Looks up the chat and subscribes to it, forcing the subscribe if an undo armed this id, and
     * then opens it. Only when the user was outside the chat, or the id was armed, does it report
     * success and offer an undo that leaves the chat.
     */
    private fun executeJoinByUsername(
        viewKey: String,
        accountInstance: AccountInstance,
        state: OwnAdClickActionState,
        clickAction: AdvertisementClickActionData,
        uri: android.net.Uri,
        source: MessagesControllerNavigationSource?,
    ): Completable {
        val username = BotDeepLinkParser.extractUsername(uri)
        if (username.isNullOrBlank()) {
            return Completable.error(IllegalArgumentException("Ads auto action username is empty"))
        }

        return telegramApi
            .getChatInfoByUsername(username, accountInstance.currentAccount)
            .firstOrError()
            .flatMapCompletable { chat ->
                val forceNextJoin = shouldForceJoinAfterUndo(state, chat.id, accountInstance)
                // For example, a user who is already a member of a chat that is not armed still
                // goes through subscribe and open, but gets no success report and no undo.
                val shouldShowUndo = forceNextJoin || ChatObject.isNotInChat(chat)

                if (!shouldShowUndo) {
                    logDebug { "undo suppressed | already in chat | chatId:${chat.id} account:${accountInstance.currentAccount}" }
                }

                // Chat dialogs are keyed by the negated chat id here. This is read before joining
                // so the rollback knows whether a dialog existed beforehand, and a failed check
                // counts as no dialog.
                val hadDialog = hasDialogSafely(accountInstance, -chat.id)

                // forceNextJoin is passed through to subscribeToChannel, so a join armed by an
                // undo is requested even for a chat the local data still marks as joined.
                telegramApi
                    .subscribeToChannel(chat, forceNextJoin, accountInstance.currentAccount)
                    .firstOrError()
                    .flatMapCompletable { joinedChat ->
                        runLocalUiAction {
                            // The chat is opened before the bookkeeping runs, so an error during
                            // the open skips the success report and the undo.
                            messagesControllerHelper.openChat(accountInstance, joinedChat, source)
                        }.andThen(
                            Completable.fromAction {
                                // The armed id is consumed only when this run used it and it is
                                // still present.
                                if (forceNextJoin && state.forceNextChatJoinIds.remove(joinedChat.id)) {
                                    logDebug {
                                        "undo force token consumed | join-chat | chatId:${joinedChat.id} account:${accountInstance.currentAccount}"
                                    }
                                }

                                if (shouldShowUndo) {
                                    // Success is reported under the same condition that allows the
                                    // undo.
                                    AdsManager.onOwnAdClickActionSucceeded(
                                        accountId = accountInstance.currentAccount,
                                        clientUserId = accountInstance.userConfig.clientUserId,
                                        viewKey = viewKey,
                                        action = clickAction,
                                        dialogId = -joinedChat.id,
                                    )
                                }

                                if (!shouldShowUndo) return@fromAction

                                showUndoIfNeeded(
                                    viewKey = viewKey,
                                    dialogId = -joinedChat.id,
                                    accountInstance = accountInstance,
                                    state = state,
                                    clickAction = clickAction,
                                    visibleMessage = buildJoinMessage(clickAction.type, joinedChat.title),
                                ) {
                                    // The id is armed before leaving, so the next click on this
                                    // chat forces a rejoin even if the leave fails.
                                    state.forceNextChatJoinIds.add(joinedChat.id)
                                    logDebug {
                                        "undo force token armed | join-chat | chatId:${joinedChat.id} account:${accountInstance.currentAccount}"
                                    }

                                    val actionReason = "join-by-username | chatId:${joinedChat.id} | hadDialog:$hadDialog | account:${accountInstance.currentAccount}"

                                    // hadDialog, read before joining, is passed to leaveChat along
                                    // with the joined chat.
                                    val rollbackAction = telegramApi
                                        .leaveChat(joinedChat, accountInstance.currentAccount, hadDialog)
                                        .ignoreElements()

                                    startRollback(
                                        state = state,
                                        clickAction = clickAction,
                                        actionReason = actionReason,
                                        rollbackAction = rollbackAction,
                                    )
                                }
                            },
                        )
                    }
                    .onErrorResumeNext { error ->
                        Completable.error(
                            OwnAdClickActionError(error) {
                                // Failures after the chat is resolved carry a lambda that just
                                // opens that chat.
                                messagesControllerHelper.openChat(accountInstance, chat, source)
                            },
                        )
                    }
            }
            .doOnComplete {
                logDebug { "join-by-username success | url:${clickAction.url} account:${accountInstance.currentAccount}" }
            }
            .doOnError { error ->
                logError(error) { "join-by-username error | url:${clickAction.url} account:${accountInstance.currentAccount}" }
            }
    }

    /**
     * Checks the invite first. If it names a chat the user is already in, and no undo armed that
     * chat, the chat is only opened. Otherwise the invite is imported, the joined chat is opened,
     * success is reported, and an undo that leaves the chat is offered. Errors on this path are
     * not wrapped in OwnAdClickActionError.
     */
    private fun executeJoinByInvite(
        viewKey: String,
        accountInstance: AccountInstance,
        state: OwnAdClickActionState,
        clickAction: AdvertisementClickActionData,
        inviteHash: String,
        source: MessagesControllerNavigationSource?,
    ): Completable {
        return telegramApi
            .checkChatInvite(inviteHash, accountInstance.currentAccount)
            .firstOrError()
            .flatMapCompletable { invite ->
                val forceNextJoin = invite.chat?.id?.let { shouldForceJoinAfterUndo(state, it, accountInstance) } == true
                val hadDialog = invite.chat?.id?.let { hasDialogSafely(accountInstance, -it) } ?: false
                // currentChat is non-null only for a chat the user is in that was not armed. For
                // example, a member whose chat was armed gets null here, so the invite is imported
                // again.
                val currentChat = invite.chat?.takeUnless { forceNextJoin || ChatObject.isNotInChat(it) }

                if (currentChat != null) {
                    logDebug { "undo suppressed | already in chat | chatId:${currentChat.id} account:${accountInstance.currentAccount}" }
                    return@flatMapCompletable runLocalUiAction {
                        messagesControllerHelper.openChat(accountInstance, currentChat, source)
                    }
                }

                if (forceNextJoin) {
                    logDebug { "invite existing chat suppressed by undo force token | chatId:${invite.chat?.id} account:${accountInstance.currentAccount}" }
                    logDebug { "undo force path used | join-by-invite | chatId:${invite.chat?.id} account:${accountInstance.currentAccount}" }
                }

                telegramApi
                    .importChatInvite(inviteHash, accountInstance.currentAccount)
                    .firstOrError()
                    .flatMapCompletable { joinedChat ->
                        runLocalUiAction {
                            messagesControllerHelper.openChat(accountInstance, joinedChat, source)
                        }.andThen(
                            Completable.fromAction {
                                if (forceNextJoin && state.forceNextChatJoinIds.remove(joinedChat.id)) {
                                    logDebug { "undo force token consumed | join-chat | chatId:${joinedChat.id} account:${accountInstance.currentAccount}" }
                                }

                                // This runs unconditionally, because the already-member case
                                // returned earlier.
                                AdsManager.onOwnAdClickActionSucceeded(
                                    accountId = accountInstance.currentAccount,
                                    clientUserId = accountInstance.userConfig.clientUserId,
                                    viewKey = viewKey,
                                    action = clickAction,
                                    dialogId = -joinedChat.id,
                                )

                                showUndoIfNeeded(
                                    viewKey = viewKey,
                                    dialogId = -joinedChat.id,
                                    accountInstance = accountInstance,
                                    state = state,
                                    clickAction = clickAction,
                                    visibleMessage = buildJoinMessage(clickAction.type, joinedChat.title),
                                ) {
                                    // This arms the same set that the username flow reads, so an
                                    // undo on either path forces the next join of that chat on
                                    // both paths.
                                    state.forceNextChatJoinIds.add(joinedChat.id)
                                    logDebug { "undo force token armed | join-chat | chatId:${joinedChat.id} account:${accountInstance.currentAccount}" }

                                    val actionReason = "join-by-invite | chatId:${joinedChat.id} | hadDialog:$hadDialog | account:${accountInstance.currentAccount}"

                                    val rollbackAction = telegramApi
                                        .leaveChat(joinedChat, accountInstance.currentAccount, hadDialog)
                                        .ignoreElements()

                                    startRollback(
                                        state = state,
                                        clickAction = clickAction,
                                        actionReason = actionReason,
                                        rollbackAction = rollbackAction,
                                    )
                                }
                            },
                        )
                    }
            }
            .doOnComplete {
                logDebug { "join-by-invite success | hash:$inviteHash account:${accountInstance.currentAccount}" }
            }
            .doOnError { error ->
                logError(error) { "join-by-invite error | hash:$inviteHash account:${accountInstance.currentAccount}" }
            }
    }

    /**
     * Resolves the bot, then on the UI scheduler marks the web-view confirmation as shown,
     * requests write access in the background, and opens the mini app with the full url. Success
     * is reported right after opening, and no undo is offered.
     */
    private fun executeOpenMiniApp(
        viewKey: String,
        accountInstance: AccountInstance,
        clickAction: AdvertisementClickActionData,
        source: MessagesControllerNavigationSource?,
    ): Completable {
        val uri = BotDeepLinkParser.parseUri(clickAction.url)
        if (!BotDeepLinkParser.isTelegramUri(uri)) {
            return Completable.error(IllegalArgumentException("Ads auto action url is not a telegram link"))
        }

        val username = BotDeepLinkParser.extractUsername(uri)
        if (username.isNullOrBlank()) {
            return Completable.error(IllegalArgumentException("Ads auto action username is empty"))
        }

        return telegramApi
            .getUserInfoByUsername(username, accountInstance.currentAccount)
            .firstOrError()
            .flatMapCompletable { user ->
                val safeFragment = messagesControllerHelper.getSafeFragment(accountInstance, source)

                runLocalUiAction {
                    // This stores the confirmation flag for this bot and account before the mini
                    // app opens.
                    SharedPrefsHelper.setWebViewConfirmShown(
                        accountInstance.currentAccount,
                        user.id,
                        true,
                    )
                    // The request is fire-and-forget, so its outcome never fails or delays the
                    // returned Completable.
                    grantBotWriteAccessSilently(accountInstance, user)
                    MiniAppsHelper.openMiniApp(user, clickAction.url, safeFragment)
                    AdsManager.onOwnAdClickActionSucceeded(
                        accountId = accountInstance.currentAccount,
                        clientUserId = accountInstance.userConfig.clientUserId,
                        viewKey = viewKey,
                        action = clickAction,
                        dialogId = user.id,
                    )
                }.onErrorResumeNext { error ->
                    Completable.error(
                        OwnAdClickActionError(error) {
                            // The fallback tries to open the mini app again with the same url and
                            // fragment.
                            MiniAppsHelper.openMiniApp(user, clickAction.url, safeFragment)
                        },
                    )
                }
            }
            .doOnComplete {
                logDebug { "open-mini-app success | url:${clickAction.url} account:${accountInstance.currentAccount}" }
            }
            .doOnError { error ->
                logError(error) { "open-mini-app error | url:${clickAction.url} account:${accountInstance.currentAccount}" }
            }
    }

    /**
     * Sends bots.allowSendMessage for this bot. An Updates response is applied through
     * processUpdates on the UI thread, an error is only logged, and any other response is ignored.
     */
    private fun grantBotWriteAccessSilently(
        accountInstance: AccountInstance,
        user: TLRPC.User,
    ) {
        val req = TL_bots.allowSendMessage()
        req.bot = accountInstance.messagesController.getInputUser(user)

        accountInstance.connectionsManager.sendRequest(req) { response, error ->
            if (response is TLRPC.Updates) {
                AndroidUtilities.runOnUIThread {
                    accountInstance.messagesController.processUpdates(response, false)
                }
                logDebug { "open-mini-app | write-access granted | userId:${user.id} account:${accountInstance.currentAccount}" }
            } else if (error != null) {
                logDebug {
                    "open-mini-app | write-access grant skipped | userId:${user.id} " +
                        "account:${accountInstance.currentAccount} reason:${error.text}"
                }
            }
        }
    }

    /**
     * Hides the visible undo bulletin of this account, if there is one, and forgets it.
     */
    private fun cancelPendingUndo(state: OwnAdClickActionState) {
        state.pendingBulletin?.hide()
        state.pendingBulletin = null
    }

    /**
     * Deferred so the subject is read at subscribe time. A null subject means no rollback is in
     * flight and the chain continues at once, while otherwise it resumes when the subject
     * completes.
     */
    private fun awaitRollbackIfNeeded(
        state: OwnAdClickActionState,
        clickAction: AdvertisementClickActionData,
    ): Completable {
        return Completable.defer {
            val rollbackCompletionSubject = state.rollbackCompletionSubject
            if (rollbackCompletionSubject != null) {
                logDebug { "next auto action delayed by rollback | type:${clickAction.type} url:${clickAction.url}" }
                rollbackCompletionSubject
            } else {
                Completable.complete()
            }
        }
    }

    /**
     * Skips the bulletin when the timeout is zero or negative, or when no fragment can show
     * bulletins. Otherwise the undo button reports the undo to AdsManager and then runs
     * undoAction.
     */
    private fun showUndoIfNeeded(
        viewKey: String,
        dialogId: Long,
        accountInstance: AccountInstance,
        state: OwnAdClickActionState,
        clickAction: AdvertisementClickActionData,
        visibleMessage: String,
        undoAction: Runnable,
    ) {
        if (clickAction.undoTimeout <= 0) {
            logDebug {
                "undo bulletin skipped | type:${clickAction.type} account:${accountInstance.currentAccount} " +
                    "reason:no_undo_timeout"
            }
            return
        }

        // The duration is capped at 60 seconds; see getUndoDurationMillis.
        val durationMs = getUndoDurationMillis(clickAction.undoTimeout)
        val fragment = resolveBulletinFragment(accountInstance)
        if (fragment == null) {
            logDebug {
                "undo bulletin skipped | type:${clickAction.type} account:${accountInstance.currentAccount} " +
                    "reason:fragment_unavailable"
            }
            return
        }

        val bulletin = BulletinFactory.of(fragment)
            .createUndoBulletin(
                visibleMessage,
                false,
                Runnable {
                    // The field is cleared before reporting and rolling back, because the undo has
                    // already been used.
                    state.pendingBulletin = null
                    AdsManager.onOwnAdClickActionUndone(
                        accountId = accountInstance.currentAccount,
                        clientUserId = accountInstance.userConfig.clientUserId,
                        viewKey = viewKey,
                        action = clickAction,
                        dialogId = dialogId,
                    )
                    undoAction.run()
                },
                null,
            )
            .setDuration(durationMs)
            .hideAfterBottomSheet(false)
        (bulletin.layout as? Bulletin.ButtonLayout)?.timerView?.setCustomTimeLeft(durationMs.toLong())
        // The field is cleared only if it still points to this bulletin, so hiding an older
        // bulletin never wipes the reference to a newer one.
        bulletin.setOnHideListener {
            if (state.pendingBulletin === bulletin) {
                state.pendingBulletin = null
            }
        }

        logDebug {
            "undo bulletin shown | type:${clickAction.type} dialogId:$dialogId durationMs:$durationMs " +
                "fragment:${fragment::class.java.simpleName} account:${accountInstance.currentAccount}"
        }

        // The value returned by show() is stored, which is what cancelPendingUndo later hides.
        state.pendingBulletin = bulletin.show()
    }

    /**
     * Returns null when there is no fragment or the fragment cannot show a bulletin.
     */
    private fun resolveBulletinFragment(accountInstance: AccountInstance): BaseFragment? {
        return messagesControllerHelper.getSafeFragment(accountInstance)
            ?.takeIf { BulletinFactory.canShowBulletin(it) }
    }

    /**
     * Publishes a fresh subject before subscribing, so any action started meanwhile waits on it in
     * awaitRollbackIfNeeded. The subject is completed on success and on error alike.
     */
    private fun startRollback(
        state: OwnAdClickActionState,
        clickAction: AdvertisementClickActionData,
        actionReason: String,
        rollbackAction: Completable,
    ) {
        val rollbackCompletionSubject = CompletableSubject.create()
        state.rollbackCompletionSubject = rollbackCompletionSubject
        logDebug { "rollback started | $actionReason" }

        state.rollbackDisposable = rollbackAction
            .observeOn(schedulersProvider.ui())
            .subscribe(
                {
                    logDebug { "rollback finished | $actionReason" }
                    completeRollback(state, rollbackCompletionSubject)
                },
                { error ->
                    logError(error) { "rollback error | $actionReason | force token retained" }
                    // A failed rollback is reported but still completes the subject, so later
                    // actions for this account are not held back indefinitely.
                    reportUndoFailure(clickAction, error)
                    completeRollback(state, rollbackCompletionSubject)
                },
            )
    }

    /**
     * Network failures are not reported. The reason tag uses issueReason, so ids embedded in the
     * message are stripped out.
     */
    private fun reportUndoFailure(clickAction: AdvertisementClickActionData, error: Throwable) {
        if (error.isNetworkIssue()) return

        SentryHelper.captureIssue(
            type = "own_ad_click_action_undo_failed",
            message = "Own ad click action undo was reported but the rollback failed",
            tags = mapOf(
                "action_type" to clickAction.type.rawValue,
                "reason" to error.issueReason(),
                "is_tracked" to clickAction.isTrackingEnabled.toString(),
            ),
            throwable = error,
            level = SentryLevel.WARNING,
        )
    }

    /**
     * Clears the state field only if it still holds this subject, since a later rollback may have
     * replaced it. Then it completes the subject at most once, which releases any action waiting
     * in awaitRollbackIfNeeded.
     */
    private fun completeRollback(
        state: OwnAdClickActionState,
        rollbackCompletionSubject: CompletableSubject,
    ) {
        if (state.rollbackCompletionSubject === rollbackCompletionSubject) {
            state.rollbackCompletionSubject = null
        }
        if (rollbackCompletionSubject.hasComplete().not()) {
            rollbackCompletionSubject.onComplete()
        }
    }

    /**
     * Switches to the UI scheduler first and then runs the action there. An exception thrown by
     * the action becomes an error of the returned Completable.
     */
    private fun runLocalUiAction(action: () -> Unit): Completable {
        return Completable.complete()
            .observeOn(schedulersProvider.ui())
            .andThen(Completable.fromAction(action))
    }

    /**
     * Converts seconds to milliseconds and caps the result at 60 000. For example, 5 gives 5000
     * and 90 gives 60000.
     */
    private fun getUndoDurationMillis(timeoutSeconds: Int): Int {
        return TimeUnit.SECONDS
            .toMillis(timeoutSeconds.toLong())
            .coerceAtMost(TimeUnit.SECONDS.toMillis(60))
            .toInt()
    }

    /**
     * Picks a string resource by action type and passes the chat title as its argument.
     * OPEN_MINI_APP yields an empty text.
     */
    private fun buildJoinMessage(
        actionType: AdvertisementClickActionType,
        chatTitle: String,
    ): String {
        return when (actionType) {
            AdvertisementClickActionType.START_BOT -> resourceManager.getString(
                R.string.fork_ads_action_started_bot,
                chatTitle,
            )

            AdvertisementClickActionType.SUBSCRIBE_CHANNEL -> resourceManager.getString(
                R.string.fork_ads_action_subscribed_channel,
                chatTitle,
            )

            AdvertisementClickActionType.JOIN_GROUP -> resourceManager.getString(
                R.string.fork_ads_action_joined_group,
                chatTitle,
            )

            AdvertisementClickActionType.OPEN_MINI_APP -> ""
        }
    }

    /**
     * Examples: a path of "+AbC" gives "AbC", and "JoinChat/AbC" gives "AbC" because the match
     * ignores case. A path of "+" alone gives null, and "somechannel" gives null, which sends it
     * to the username flow.
     */
    private fun extractInviteHash(uri: android.net.Uri): String? {
        val firstSegment = uri.pathSegments.firstOrNull()?.trim().orEmpty()
        if (firstSegment.startsWith("+")) {
            return firstSegment.removePrefix("+").takeIf { it.isNotBlank() }
        }

        val secondSegment = uri.pathSegments.getOrNull(1)?.trim().orEmpty()
        return if (firstSegment.equals("joinchat", ignoreCase = true) && secondSegment.isNotBlank()) {
            secondSegment
        } else {
            null
        }
    }

    private fun shouldForceJoinAfterUndo(
        state: OwnAdClickActionState,
        chatId: Long,
        accountInstance: AccountInstance,
    ): Boolean {
        // This only reads the set; the id is removed later, once the forced join has succeeded.
        val shouldForceJoin = state.forceNextChatJoinIds.contains(chatId)
        if (shouldForceJoin) {
            logDebug { "undo force path used | join-chat | chatId:$chatId account:${accountInstance.currentAccount}" }
        }
        return shouldForceJoin
    }

    /**
     * An exception from hasDialog is logged and treated as "no dialog", so the join and its undo
     * still go ahead.
     */
    private fun hasDialogSafely(
        accountInstance: AccountInstance,
        dialogId: Long,
    ): Boolean {
        return runCatching {
            messagesControllerHelper.hasDialog(accountInstance, dialogId)
        }.onFailure { error ->
            logError(error) {
                "hasDialog check failed | dialogId:$dialogId account:${accountInstance.currentAccount}"
            }
        }.getOrDefault(false)
    }

    /**
     * The fast path is a plain read. Otherwise putIfAbsent makes two racing callers end up with
     * the same state object, because the loser returns the winner's state.
     */
    private fun getActionState(accountId: Int): OwnAdClickActionState {
        actionStates[accountId]?.let { return it }
        val newState = OwnAdClickActionState()
        return actionStates.putIfAbsent(accountId, newState) ?: newState
    }

    /**
     * Completing the subject here, rather than leaving it open, releases anything still subscribed
     * to it before the reference is dropped.
     */
    private fun clearState(state: OwnAdClickActionState) {
        state.actionDisposable?.dispose()
        state.rollbackDisposable?.dispose()
        state.rollbackCompletionSubject?.onComplete()
        state.rollbackCompletionSubject = null
        state.forceNextBotStartIds.clear()
        state.forceNextChatJoinIds.clear()
        cancelPendingUndo(state)
    }

    /**
     * Keeps the text before " |" with all digits removed, so messages differing only by id share
     * one reason. For example, "Ads auto action target is not a bot | userId:42" becomes "Ads auto
     * action target is not a bot". A null or blank message falls back to the class's simple name.
     */
    private fun Throwable.issueReason(): String {
        val safeMessage = message?.substringBefore(" |")?.filterNot(Char::isDigit)
        return if (safeMessage.isNullOrBlank()) this::class.java.simpleName else safeMessage
    }

    /**
     * Because the function is inline with a lambda, the message string is built only when logs are
     * enabled.
     */
    private inline fun logDebug(message: () -> String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} ${message()}")
        }
    }

    /**
     * Same gate as logDebug, and the throwable is passed to Timber as well.
     */
    private inline fun logError(error: Throwable, message: () -> String) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.e(error, "${taggedTimber.tagPrefix} ${message()}")
        }
    }
}
