package com.dalsaLix.services

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.model.deleteownmessages.DeleteMessageBucket
import com.dalsaLix.model.deleteownmessages.DeleteOwnMessagesProgress
import com.dalsaLix.model.deleteownmessages.DeleteOwnMessagesRequest
import com.dalsaLix.services.receivers.StopDeleteOwnMessagesReceiver
import com.dalsaLix.services.utils.ServiceNotificationsUtils
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.DeleteOwnMessagesManager
import io.sentry.SentryLevel
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.telegram.messenger.AccountInstance
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.ChatObject
import org.telegram.messenger.DialogObject
import org.telegram.messenger.MessageObject
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLObject
import org.telegram.tgnet.TLRPC
import org.telegram.ui.LaunchActivity

class DeleteOwnMessagesService : Service() {
    private lateinit var request: DeleteOwnMessagesRequest
    private lateinit var accountInstance: AccountInstance
    private val isFinishing = AtomicBoolean(false)
    private val notificationChannelId = IdFabric.ServiceNotifications.DELETE_OWN_MESSAGES
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var connectionKeepAliveAcquired = false
    private var classGuid: Int = 0

    @Volatile
    private var isCancelled = false
    @Volatile
    private var lastProgress = DeleteOwnMessagesProgress(DeleteOwnMessagesProgress.Phase.SCANNING)
    @Volatile
    private var lastPostMs = 0L
    @Volatile
    private var lastPageTotalCount = 0

    // Counters reported by captureSilentFailures() when the run still reaches DONE.
    private var deleteDispatchTimeouts = 0
    private var reactionFailures = 0
    private var lastReactionError: String? = null

    override fun onCreate() {
        super.onCreate()
        classGuid = ConnectionsManager.generateClassGuid()
        wakeLock = (getSystemService(POWER_SERVICE) as? PowerManager)?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "iMe:DeleteOwnMessages"
        )?.apply {
            // With reference counting off, one release() drops the lock however often it was
            // acquired. The 2-hour timeout (7,200,000 ms) frees it even if onDestroy() never runs.
            setReferenceCounted(false)
            acquire(2 * 60 * 60 * 1000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start with no pending request stops at once. START_NOT_STICKY keeps the system from
        // restarting the service with nothing to do.
        val pending = DeleteOwnMessagesManager.consumePendingRequest()
        if (pending == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        request = pending
        accountInstance = AccountInstance.getInstance(request.account)
        // Keep the connection in its resumed state while the service runs.
        accountInstance.connectionsManager.setAppPaused(false, false)
        connectionKeepAliveAcquired = true
        buildNotification()
        // buildNotification() has just set notificationBuilder, so the !! holds. The foreground
        // notification has to be up before the long run starts.
        startForeground(notificationChannelId, notificationBuilder!!.build())
        DeleteOwnMessagesManager.markRunning(request)
        publish(DeleteOwnMessagesProgress(DeleteOwnMessagesProgress.Phase.SCANNING), force = true)
        // Every network wait below blocks its thread, so the run goes on its own worker thread and
        // never on the main thread.
        Thread({ runDeletion() }, "DeleteOwnMessagesWorker").start()
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
        // issueTags() reads request, which is only set in onStartCommand(), so a timeout before
        // any request skips the report.
        if (::request.isInitialized) {
            SentryHelper.captureIssue(
                type = "delete_own_messages_fgs_timeout",
                message = "Delete own messages: foreground service timed out",
                tags = issueTags(),
                level = SentryLevel.WARNING
            )
        }
        finishFailed(forkString(R.string.delete_own_messages_progress_failed))
    }

    override fun onDestroy() {
        super.onDestroy()
        isCancelled = true
        if (::accountInstance.isInitialized) {
            accountInstance.connectionsManager.cancelRequestsForGuid(classGuid)
            // The run is over either way; release the keep-alive.
            if (connectionKeepAliveAcquired) {
                if (ApplicationLoader.mainInterfacePaused) {
                    accountInstance.connectionsManager.setAppPaused(true, false)
                }
                connectionKeepAliveAcquired = false
            }
        }
        // Errors from releasing the lock are swallowed so the rest of the teardown still runs.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
        // Report cancellation if the run has not reached a terminal state yet.
        if (::request.isInitialized && isFinishing.compareAndSet(false, true)) {
            postTerminal(lastProgress.copy(phase = DeleteOwnMessagesProgress.Phase.CANCELLED))
        }
        notificationBuilder = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        NotificationManagerCompat.from(ApplicationLoader.applicationContext)
            .cancel(notificationChannelId)
        DeleteOwnMessagesManager.clearCurrent()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun runDeletion() {
        try {
            val messagesController = accountInstance.messagesController
            val selfId = accountInstance.userConfig.clientUserId
            // When reactions are also removed, other senders' messages must be scanned too. In
            // that case the full history is paged instead of a search for our own messages.
            val isSelf = !request.removesReactions

            val currentChat: TLRPC.Chat? =
                if (DialogObject.isChatDialog(request.dialogId)) {
                    messagesController.getChat(-request.dialogId)
                } else {
                    null
                }
            val migratedDialogId = resolveMigratedDialogId(currentChat)

            val progress = ScanProgress()

            // Whole-chat scope: fetch a one-message probe page to learn the total message count
            // up front and publish it with the first SCANNING update.
            if (request.fromDate <= 0 && !isCancelled) {
                // limit 1 keeps the probe cheap. Only the count that fetchPage() stores in
                // lastPageTotalCount is used.
                fetchPage(request.dialogId, 0, isSelf, limitOverride = 1)
                progress.scanTotal = lastPageTotalCount
                val preScanStatus = DeleteOwnMessagesProgress(
                    phase = DeleteOwnMessagesProgress.Phase.SCANNING,
                    scanTotal = progress.scanTotal
                )
                publish(preScanStatus, force = true)
            }

            // Collect the matching ids of every peer first and delete only after the scan is
            // complete, so deleting does not shift the paging offsets. The scan also collects
            // the messages carrying our reactions.
            val mainResult = scanPeer(request.dialogId, currentChat, isSelf, false, selfId, progress)

            // Stays empty when there is no migrated chat, so the steps below add nothing for it.
            var migratedResult = ScanResult(LinkedHashSet(), ArrayList())
            if (!isCancelled && migratedDialogId != 0L) {
                migratedResult = scanPeer(
                    dialogId = migratedDialogId,
                    chat = messagesController.getChat(-migratedDialogId),
                    isSelf = isSelf,
                    stripRemoteFromSearch = false,
                    selfId = selfId,
                    progress = progress
                )
            }

            if (isCancelled) return

            // Delete the matches of the current chat, then of the migrated one, counting the
            // deleted messages as one running total.
            val appliedTotal = mainResult.ids.size + migratedResult.ids.size
            var totalDeleted = 0
            // Each call returns the running total; it starts from the previous peer's count so
            // progress never goes back.
            totalDeleted = deletePeer(messagesController, request.dialogId, mainResult.ids, appliedTotal, totalDeleted)
            if (!isCancelled) {
                // With migratedDialogId 0 the id set is empty, so no request is sent for dialog 0.
                totalDeleted = deletePeer(messagesController, migratedDialogId, migratedResult.ids, appliedTotal, totalDeleted)
            }

            var removedReactions = 0
            if (!isCancelled && request.removesReactions) {
                val mainReactions = ArrayList<Int>()
                // Reactions on messages just deleted are skipped; those messages are already gone.
                for (id in mainResult.reactionIds) {
                    if (!mainResult.ids.contains(id)) mainReactions.add(id)
                }
                val migratedReactions = ArrayList<Int>()
                for (id in migratedResult.reactionIds) {
                    if (!migratedResult.ids.contains(id)) migratedReactions.add(id)
                }
                val reactionTotal = mainReactions.size + migratedReactions.size
                var reactedSoFar = 0
                reactedSoFar = removeReactionsForPeer(request.dialogId, mainReactions, totalDeleted, appliedTotal, reactedSoFar, reactionTotal)
                removedReactions = removeReactionsForPeer(migratedDialogId, migratedReactions, totalDeleted, appliedTotal, reactedSoFar, reactionTotal)
            }

            // A cancelled run ends here without a terminal publish. onDestroy() or finishFailed()
            // posts it.
            if (isCancelled) return

            captureSilentFailures()
            finishDone(
                DeleteOwnMessagesProgress(
                    phase = DeleteOwnMessagesProgress.Phase.DONE,
                    scanned = progress.scanned,
                    matched = appliedTotal,
                    deleted = totalDeleted,
                    total = appliedTotal,
                    reactionsRemoved = removedReactions
                )
            )
        } catch (t: Throwable) {
            captureFailure(t)
            finishFailed(t.message ?: forkString(R.string.delete_own_messages_progress_failed))
        }
    }

    private fun scanPeer(
        dialogId: Long,
        chat: TLRPC.Chat?,
        isSelf: Boolean,
        stripRemoteFromSearch: Boolean,
        selfId: Long,
        progress: ScanProgress
    ): ScanResult {
        val ids = LinkedHashSet<Int>()
        val reactionIds = ArrayList<Int>()
        var offsetId = 0
        var reachedBoundary = false
        while (!isCancelled && !reachedBoundary) {
            // null means cancelled or an unknown peer; either ends this peer's scan.
            val fetched = fetchPage(dialogId, offsetId, isSelf, stripRemoteFromSearch) ?: break
            if (request.fromDate <= 0) {
                // Page counts can differ between pages, so the largest one seen is kept as the
                // total.
                progress.scanTotal = maxOf(progress.scanTotal, lastPageTotalCount)
            }
            if (fetched.isEmpty()) break

            for (message in fetched) {
                // The offset moves even for messages skipped below, so the next page starts after
                // the whole page.
                offsetId = message.id
                if (message is TLRPC.TL_messageEmpty || message.date <= 0) continue
                // The server only starts at toDate on the first page, so newer messages are
                // filtered here.
                if (request.toDate > 0 && message.date > request.toDate) continue
                // History comes newest first, so the first message older than fromDate means every
                // later one is older too.
                if (request.fromDate > 0 && message.date < request.fromDate) {
                    reachedBoundary = true
                    break
                }

                progress.scanned++

                // Decide ownership from the out flag and the sender id in the payload; the
                // search results are all our own messages.
                if (isSelf) {
                    // Search results are all our own messages. Setting out lets canDeleteMessage()
                    // treat them as outgoing.
                    message.out = true
                }
                val fromSelf = isSelf || message.out || isFromSelf(message, selfId)

                if (request.deletesMessages && fromSelf) {
                    val bucket = classify(message)
                    // A bucket of null, such as a service message, is never deleted.
                    if (bucket != null && bucket in request.buckets &&
                        MessageObject.canDeleteMessage(request.account, false, message, chat)
                    ) {
                        ids.add(message.id)
                    }
                }
                if (request.removesReactions && hasChosenReaction(message)) {
                    reactionIds.add(message.id)
                }
            }

            publish(
                progress = DeleteOwnMessagesProgress(
                    phase = DeleteOwnMessagesProgress.Phase.SCANNING,
                    scanned = progress.scanned,
                    matched = progress.matchedBase + ids.size,
                    scanTotal = progress.scanTotal
                ),
                force = false
            )

            // A short page means the start of the history has been reached.
            if (fetched.size < PAGE_SIZE) break
            sleep(SCAN_PAGE_DELAY_MS)
        }
        // Lets the migrated chat's scan report matched counts on top of this one's.
        progress.matchedBase += ids.size
        return ScanResult(ids, reactionIds)
    }

    private fun deletePeer(
        messagesController: MessagesController,
        dialogId: Long,
        ids: LinkedHashSet<Int>,
        total: Int,
        startDeleted: Int
    ): Int {
        var deleted = startDeleted
        // For example, 250 ids are sent as batches of 100, 100 and 50.
        val list = ids.toList()
        for (chunk in list.chunked(DELETE_BATCH_SIZE)) {
            if (isCancelled) break
            if (!deleteChunk(messagesController, dialogId, ArrayList(chunk))) {
                deleteDispatchTimeouts++
            }
            // Counts the batch even when its dispatch timed out; such batches are only tallied in
            // deleteDispatchTimeouts.
            deleted += chunk.size
            publish(
                DeleteOwnMessagesProgress(
                    phase = DeleteOwnMessagesProgress.Phase.DELETING,
                    matched = total,
                    deleted = deleted,
                    total = total
                ),
                force = true
            )
            sleep(DELETE_CHUNK_DELAY_MS)
        }
        return deleted
    }

    private fun removeReactionsForPeer(
        dialogId: Long,
        targets: List<Int>,
        deletedBase: Int,
        total: Int,
        reactedSoFar: Int,
        reactionTotal: Int
    ): Int {
        var reacted = reactedSoFar
        for (messageId in targets) {
            if (isCancelled) break
            // Only successful removals advance the count. Failures are tallied in
            // removeReactionsBlocking().
            if (removeReactionsBlocking(dialogId, messageId)) {
                reacted++
                publish(
                    DeleteOwnMessagesProgress(
                        phase = DeleteOwnMessagesProgress.Phase.REMOVING_REACTIONS,
                        deleted = deletedBase,
                        total = total,
                        reactionsRemoved = reacted,
                        reactionTotal = reactionTotal
                    ),
                    force = false
                )
            }
            sleep(REACTION_DELAY_MS)
        }
        return reacted
    }

    private fun resolveMigratedDialogId(chat: TLRPC.Chat?): Long {
        // Only a channel can have migrated_from_chat_id; 0 means there is no migrated chat.
        if (chat == null || !ChatObject.isChannel(chat)) return 0L
        val req = TLRPC.TL_channels_getFullChannel().apply {
            channel = MessagesController.getInputChannel(chat)
        }
        val result = LongArray(1)
        val latch = CountDownLatch(1)
        val reqId = accountInstance.connectionsManager.sendRequest(req) { response, _ ->
            val full = response as? TLRPC.TL_messages_chatFull
            val channelFull = full?.full_chat as? TLRPC.TL_channelFull
            result[0] = channelFull?.migrated_from_chat_id ?: 0L
            latch.countDown()
        }
        accountInstance.connectionsManager.bindRequestToGuid(reqId, classGuid)
        // Waits in 500 ms slices so a cancel is noticed. After a cancel, result stays 0 and no
        // migrated scan runs.
        while (!isCancelled && !latch.await(500, TimeUnit.MILLISECONDS)) Unit
        // The chat id is negated into dialog-id form, as getChat(-dialogId) expects.
        return if (result[0] == 0L) 0L else -result[0]
    }

    private fun fetchPage(
        dialogId: Long,
        offsetId: Int,
        isSelf: Boolean,
        stripRemoteFromSearch: Boolean = false,
        limitOverride: Int = PAGE_SIZE
    ): List<TLRPC.Message>? {
        val messagesController = accountInstance.messagesController
        val peer = messagesController.getInputPeer(dialogId) ?: return null
        var attempt = 0
        while (!isCancelled) {
            val req: TLRPC.TL_messages_getHistory?
            val searchReq: TLRPC.TL_messages_search?
            val obj: TLObject
            if (!stripRemoteFromSearch && isSelf) {
                searchReq = TLRPC.TL_messages_search()
                searchReq.peer = peer
                searchReq.q = ""
                // Flag bit 1 marks from_id as present in the search request.
                searchReq.flags = searchReq.flags or 1
                searchReq.from_id = TLRPC.TL_inputPeerSelf()
                searchReq.filter = TLRPC.TL_inputMessagesFilterEmpty()
                searchReq.min_date = request.fromDate
                searchReq.max_date = request.toDate
                searchReq.offset_id = offsetId
                searchReq.add_offset = 0
                searchReq.limit = limitOverride
                searchReq.max_id = 0
                searchReq.min_id = 0
                searchReq.hash = 0L
                req = null
                obj = searchReq
            } else {
                // Page by offset_id; offset_date is only set on the first page of a period
                // search. The date window is enforced in the scan loop.
                searchReq = null
                req = TLRPC.TL_messages_getHistory()
                req.peer = peer
                req.offset_id = offsetId
                // Only the first page of a period search starts at toDate; later pages follow
                // offset_id alone.
                req.offset_date = if (offsetId == 0 && request.toDate > 0) request.toDate else 0
                req.add_offset = 0
                req.limit = limitOverride
                req.max_id = 0
                req.min_id = 0
                req.hash = 0L
                obj = req
            }
            val fetchedMessages = arrayOfNulls<List<TLRPC.Message>>(1)
            val failed = AtomicBoolean(false)
            val errorCodeBox = intArrayOf(0)
            val errorTextBox = arrayOfNulls<String>(1)
            val latch = CountDownLatch(1)
            val reqId = accountInstance.connectionsManager.sendRequest(obj) { response, error ->
                if (error == null && response is TLRPC.messages_Messages) {
                    fetchedMessages[0] = response.messages ?: emptyList()
                    // A slice or channel response carries the full count. A plain response holds
                    // every message, so its size is the total.
                    lastPageTotalCount = when (response) {
                        is TLRPC.TL_messages_messagesSlice -> response.count
                        is TLRPC.TL_messages_channelMessages -> response.count
                        else -> response.messages?.size ?: 0
                    }
                } else {
                    failed.set(true)
                    errorCodeBox[0] = error?.code ?: 0
                    // No error with a wrong response type still counts as a failure, so it is
                    // retried.
                    errorTextBox[0] = error?.text ?: "unexpected response: ${response?.javaClass?.simpleName}"
                }
                latch.countDown()
            }
            accountInstance.connectionsManager.bindRequestToGuid(reqId, classGuid)
            while (!isCancelled && !latch.await(500, TimeUnit.MILLISECONDS)) Unit
            if (isCancelled) return null
            if (!failed.get()) return fetchedMessages[0]
            // Six attempts with waits of 1.5, 3, 4.5, 6 and 7.5 s between them, 22.5 s in all,
            // before the run fails.
            attempt++
            if (attempt >= 6) {
                // errorCode stays 0 when the server answered with an unexpected response type.
                throw PageRequestException(
                    errorCode = errorCodeBox[0],
                    errorText = errorTextBox[0] ?: "",
                    userMessage = forkString(R.string.delete_own_messages_progress_failed)
                )
            }
            sleep(1500L * attempt)
        }
        // Reached only after a cancel.
        return null
    }

    private class ScanResult(val ids: LinkedHashSet<Int>, val reactionIds: ArrayList<Int>)

    // Raised when a scan page keeps failing after its retries. Carries the server error so
    // Sentry can tell the failure causes apart instead of only seeing the localized text.
    private class PageRequestException(
        val errorCode: Int,
        val errorText: String,
        userMessage: String
    ) : IllegalStateException(userMessage)

    // Counters shared by the scans of the current and the migrated chat.
    // matchedBase is the sum of matched ids from completed peers.
    private class ScanProgress(
        var scanned: Int = 0,
        var matchedBase: Int = 0,
        var scanTotal: Int = 0
    )

    private fun classify(message: org.telegram.tgnet.TLRPC.Message): DeleteMessageBucket? {
        if (message.action != null) return null
        val media = MessageObject.getMedia(message)
        return when (media) {
            is TLRPC.TL_messageMediaPoll, is TLRPC.TL_messageMediaToDo ->
                DeleteMessageBucket.POLLS
            // Link previews count as text.
            null, is TLRPC.TL_messageMediaEmpty, is TLRPC.TL_messageMediaWebPage ->
                DeleteMessageBucket.TEXT
            is TLRPC.TL_messageMediaPhoto ->
                DeleteMessageBucket.MEDIA
            is TLRPC.TL_messageMediaDocument -> {
                val document = MessageObject.getDocument(message)
                if (document != null &&
                    document.attributes?.any {
                        it is TLRPC.TL_documentAttributeSticker ||
                            it is TLRPC.TL_documentAttributeCustomEmoji
                    } == true
                ) {
                    DeleteMessageBucket.OTHER
                } else {
                    DeleteMessageBucket.MEDIA
                }
            }
            else -> DeleteMessageBucket.OTHER
        }
    }

    private fun isFromSelf(message: TLRPC.Message, selfId: Long): Boolean {
        // Without from_id, the out flag decides.
        val fromPeer = message.from_id ?: return message.out
        return MessageObject.getPeerId(fromPeer) == selfId
    }

    private fun hasChosenReaction(message: TLRPC.Message): Boolean {
        return message.reactions?.results?.any { it.chosen } == true
    }

    private fun deleteChunk(
        messagesController: MessagesController,
        dialogId: Long,
        ids: ArrayList<Int>
    ): Boolean {
        val latch = CountDownLatch(1)
        // deleteMessages() runs on the UI thread. The finally block releases the latch even if it
        // throws, so the worker is not left waiting the full timeout.
        AndroidUtilities.runOnUIThread {
            try {
                messagesController.deleteMessages(ids, null, null, dialogId, 0, request.forAll, 0, null, null)
            } finally {
                latch.countDown()
            }
        }
        // Wait a bounded time for the UI thread to run the delete; a batch that does not
        // dispatch in time returns false and the run goes on with the next batch.
        return latch.await(DELETE_DISPATCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    private fun removeReactionsBlocking(dialogId: Long, messageId: Int): Boolean {
        val messagesController = accountInstance.messagesController
        val peer = messagesController.getInputPeer(dialogId) ?: return false
        var attempt = 0
        while (!isCancelled) {
            val req = TLRPC.TL_messages_sendReaction()
            req.peer = peer
            req.msg_id = messageId
            val errorText = arrayOfNulls<String>(1)
            val failed = AtomicBoolean(false)
            val latch = CountDownLatch(1)
            val reqId = accountInstance.connectionsManager.sendRequest(req) { response, error ->
                if (error != null) {
                    failed.set(true)
                    errorText[0] = error.text
                } else if (response is TLRPC.Updates) {
                    messagesController.processUpdates(response, false)
                }
                latch.countDown()
            }
            accountInstance.connectionsManager.bindRequestToGuid(reqId, classGuid)
            while (!isCancelled && !latch.await(500, TimeUnit.MILLISECONDS)) Unit
            if (isCancelled) return false
            if (!failed.get()) return true

            // Wait out a flood wait instead of spending retry attempts on it.
            val floodWaitSeconds = parseFloodWait(errorText[0])
            if (floodWaitSeconds > 0) {
                // For example, FLOOD_WAIT_30 waits 30,500 ms. Flood waits do not use up any of the
                // 3 attempts.
                sleep(floodWaitSeconds * 1000L + 500L)
                continue
            }

            attempt++
            if (attempt >= 3) {
                reactionFailures++
                lastReactionError = errorText[0]
                return false
            }
            sleep(1500L * attempt)
        }
        return false
    }

    private fun parseFloodWait(errorText: String?): Int {
        if (errorText == null || !errorText.contains("FLOOD_WAIT")) return 0
        // The number after the last underscore is the wait in seconds; 5 s is used when it does
        // not parse.
        return errorText.substringAfterLast('_').toIntOrNull() ?: 5
    }

    private fun sleep(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag; the sleep just ends early.
            Thread.currentThread().interrupt()
        }
    }

    private fun captureFailure(t: Throwable) {
        val tags = issueTags().toMutableMap()
        if (t is PageRequestException) {
            // Tags the server error code and text so failure causes can be told apart.
            tags["error_code"] = t.errorCode.toString()
            tags["error_text"] = t.errorText
        }
        SentryHelper.captureIssue(
            type = "delete_own_messages_failed",
            message = "Delete own messages run failed",
            tags = tags,
            throwable = t
        )
    }

    // Report runs that reach DONE although delete batches did not dispatch in time or
    // reactions were not removed.
    private fun captureSilentFailures() {
        if (reactionFailures == 0 && deleteDispatchTimeouts == 0) return
        SentryHelper.captureIssue(
            type = "delete_own_messages_silent_failures",
            message = "Delete own messages reported DONE with silent failures: " +
                "$deleteDispatchTimeouts delete batches never dispatched, " +
                "$reactionFailures reactions not removed" +
                (lastReactionError?.let { " (last reaction error: $it)" } ?: ""),
            tags = issueTags() + mapOf(
                "delete_dispatch_timeouts" to deleteDispatchTimeouts.toString(),
                "reaction_failures" to reactionFailures.toString()
            ),
            level = SentryLevel.WARNING
        )
    }

    private fun issueTags(): Map<String, String> = mapOf(
        "phase" to lastProgress.phase.name.lowercase(),
        "chat_type" to chatType(),
        "buckets" to request.buckets.joinToString(",") { it.name.lowercase() },
        "has_period" to (request.fromDate > 0 || request.toDate > 0).toString()
    )

    private fun chatType(): String {
        if (request.isPrivate) return "private"
        if (!DialogObject.isChatDialog(request.dialogId)) return "unknown"
        val chat = accountInstance.messagesController.getChat(-request.dialogId) ?: return "unknown"
        return when {
            ChatObject.isChannelAndNotMegaGroup(chat) -> "channel"
            ChatObject.isMegagroup(chat) -> "supergroup"
            else -> "group"
        }
    }

    private fun finishDone(progress: DeleteOwnMessagesProgress) {
        // Only the first terminal call wins; a later finishFailed() or the cancel in onDestroy()
        // does nothing.
        if (!isFinishing.compareAndSet(false, true)) return
        publish(progress, force = true)
        stopSelf()
    }

    private fun finishFailed(message: String) {
        if (!isFinishing.compareAndSet(false, true)) return
        // Stop the worker loops; this can be reached from onTimeout() while the worker still runs.
        isCancelled = true
        publish(
            lastProgress.copy(
                phase = DeleteOwnMessagesProgress.Phase.FAILED,
                errorMessage = message
            ),
            force = true
        )
        stopSelf()
    }

    private fun publish(progress: DeleteOwnMessagesProgress, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Non-forced updates closer than 400 ms apart are dropped.
        if (!force && now - lastPostMs < UI_UPDATE_MIN_INTERVAL_MS) return
        lastPostMs = now
        // Dropped updates never reach lastProgress, so terminal states copy the last posted
        // progress.
        lastProgress = progress
        updateNotification(progress)
        // The manager and observers are updated on the UI thread.
        AndroidUtilities.runOnUIThread {
            DeleteOwnMessagesManager.updateProgress(progress)
            NotificationCenter.getGlobalInstance().postNotificationName(
                NotificationCenter.deleteOwnMessagesProgress,
                progress
            )
        }
    }

    // Terminal publish from onDestroy(), which already runs on the main thread, so the
    // progress is posted synchronously.
    private fun postTerminal(progress: DeleteOwnMessagesProgress) {
        DeleteOwnMessagesManager.updateProgress(progress)
        NotificationCenter.getGlobalInstance().postNotificationName(
            NotificationCenter.deleteOwnMessagesProgress,
            progress
        )
    }

    private fun buildNotification() {
        notificationBuilder = ServiceNotificationsUtils.createCancellableNotification(
            "iMe_DeleteOwnMessagesChannel",
            R.drawable.msg_delete,
            StopDeleteOwnMessagesReceiver::class.java
        )
        notificationBuilder?.setContentIntent(buildResumePendingIntent())
        // post = false because startForeground() posts the first notification.
        updateNotification(lastProgress, post = false)
    }

    // Tapping the notification re-opens the app with the resume action.
    private fun buildResumePendingIntent(): PendingIntent {
        val context = ApplicationLoader.applicationContext
        val intent = Intent(context, LaunchActivity::class.java).apply {
            action = "com.dalsaLix.action.DELETE_OWN_MESSAGES_RESUME"
            // Brings an existing LaunchActivity to the front instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            context,
            IdFabric.RequestCode.DELETE_OWN_MESSAGES_RESUME,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun updateNotification(
        progress: DeleteOwnMessagesProgress,
        post: Boolean = true
    ) {
        val builder = notificationBuilder ?: return
        val text: String
        var indeterminate = false
        val max: Int
        val value: Int
        when (progress.phase) {
            DeleteOwnMessagesProgress.Phase.SCANNING -> {
                text = forkString(R.string.delete_own_messages_progress_scanning)
                indeterminate = true
                max = 0
                value = 0
            }
            DeleteOwnMessagesProgress.Phase.DELETING -> {
                text = forkString(R.string.delete_own_messages_progress_deleting)
                // With no total the bar cannot show a percentage.
                indeterminate = progress.total <= 0
                max = 100
                value = progress.percent
            }
            DeleteOwnMessagesProgress.Phase.REMOVING_REACTIONS -> {
                text = forkString(R.string.delete_own_messages_progress_reactions)
                indeterminate = true
                max = 0
                value = 0
            }
            DeleteOwnMessagesProgress.Phase.DONE -> {
                text = forkString(R.string.delete_own_messages_result_done)
                max = 100
                value = 100
            }
            DeleteOwnMessagesProgress.Phase.FAILED -> {
                text = progress.errorMessage
                    ?: forkString(R.string.delete_own_messages_progress_failed)
                max = 0
                value = 0
            }
            DeleteOwnMessagesProgress.Phase.CANCELLED -> {
                text = forkString(R.string.delete_own_messages_result_cancelled)
                max = 0
                value = 0
            }
        }
        builder.setTicker(text)
        builder.setContentText(text)
        builder.setProgress(max, value, indeterminate)
        if (post) {
            // A failed notification post must not stop the run.
            runCatching {
                NotificationManagerCompat.from(ApplicationLoader.applicationContext)
                    .notify(notificationChannelId, builder.build())
            }
        }
    }

    companion object {
        private const val PAGE_SIZE = 100
        private const val DELETE_BATCH_SIZE = 100
        private const val SCAN_PAGE_DELAY_MS = 300L
        private const val DELETE_CHUNK_DELAY_MS = 350L
        private const val REACTION_DELAY_MS = 150L
        private const val DELETE_DISPATCH_TIMEOUT_SECONDS = 30L
        private const val UI_UPDATE_MIN_INTERVAL_MS = 400L
    }
}
