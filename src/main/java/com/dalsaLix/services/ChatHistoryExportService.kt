/*
 * Runs one chat-history export as a foreground service, driven by a state field that moves from
 * COUNT_PASS through LOADING, WRITING and UPLOADING to a terminal state, with WAITING_FOR_NETWORK
 * as a pause. Network pages arrive on the main thread and are turned into JsonlMessageRow values.
 * A single-thread executor appends those rows to a temp JSONL file, newest first. When loading
 * ends, a background thread indexes the line offsets, reads the file backwards into an HTML or
 * JSON writer, and a destination sink then delivers the result. An isFinishing flag lets only one
 * of the completion and failure paths run, and loadGeneration discards stale responses; each phase
 * change is published as a progress snapshot to NotificationCenter, the helper and the
 * notification.
 */
package com.dalsaLix.services

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.model.export.ChatHistoryExportDestination
import com.dalsaLix.model.export.ChatHistoryExportError
import com.dalsaLix.model.export.ChatHistoryExportFormat
import com.dalsaLix.model.export.ChatHistoryExportProgress
import com.dalsaLix.model.export.ChatHistoryExportRequest
import com.dalsaLix.model.export.ChatHistoryExportState
import com.dalsaLix.services.receivers.StopChatHistoryExportReceiver
import com.dalsaLix.services.utils.ServiceNotificationsUtils
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.utils.export.ChatHistoryDestinationSink
import com.dalsaLix.utils.export.ChatHistoryDestinationSinkFactory
import com.dalsaLix.utils.export.ChatHistoryExportWriter
import com.dalsaLix.utils.export.ChatHistoryHtmlWriter
import com.dalsaLix.utils.export.ChatHistoryJsonEntitySegmenter
import com.dalsaLix.utils.export.ChatHistoryJsonWriter
import com.dalsaLix.utils.export.ChatHistoryServiceMessageRenderer
import com.dalsaLix.utils.export.model.JsonTextEntity
import com.dalsaLix.utils.export.model.JsonlMessageRow
import com.dalsaLix.utils.export.model.PollData
import com.dalsaLix.utils.export.model.PollOption
import com.dalsaLix.utils.formatter.HtmlTextFormatter
import com.dalsaLix.utils.helper.ChatHistoryExportHelper
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.serialization.json.Json
import org.telegram.messenger.AccountInstance
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.ChatObject
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MessageObject
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.R
import org.telegram.messenger.UserObject
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLObject
import org.telegram.tgnet.TLRPC
import org.telegram.ui.LaunchActivity

/**
 * Foreground service для экспорта истории чата в HTML/JSON.
 *
 * Этапы:
 *  1) COUNT_PASS — запрос с `limit=1` ради общего `count` (для топика — `messages.search`
 *     с `top_msg_id`, иначе — `messages.getHistory`).
 *  2) LOADING — страницы по 100 сообщений от новых к старым; каждая строка пишется в JSONL-temp.
 *     После текущего peer'а догружается история мигрированной группы, если она найдена.
 *  3) WRITING — JSONL читается с конца и пишется через
 *     [ChatHistoryHtmlWriter]/[ChatHistoryJsonWriter].
 *  4) UPLOADING — [ChatHistoryDestinationSink] доставляет файл по назначению.
 *  5) COMPLETED — постим `chatHistoryExportCompleted`.
 */
class ChatHistoryExportService : Service(), NotificationCenter.NotificationCenterDelegate {

    // region fields

    private var classGuid: Int = 0
    /**
     * Set in onStartCommand from the pending request. onDestroy checks isInitialized before using
     * it, because the service can be destroyed after stopping with no request.
     */
    private lateinit var request: ChatHistoryExportRequest
    /**
     * Account whose messages controller, connections manager and notification center serve every
     * request; like request, it is initialized only in onStartCommand.
     */
    private lateinit var accountInstance: AccountInstance

    /**
     * Current phase, read by snapshot, updateNotification and the guards in
     * onConnectionStateChanged and onDestroy. Every write to it in this class happens on the main
     * thread, either in a lifecycle callback or through runOnUIThread.
     */
    private var state: ChatHistoryExportState = ChatHistoryExportState.COUNT_PASS
    /**
     * Expected count used as the progress maximum. It holds the server count from the count pass,
     * or 0 when a fromDate is set so that LOADING shows indeterminate progress. It is replaced by
     * loadedMessages before WRITING.
     */
    private var totalMessages: Int = 0
    /**
     * Counts only rows queued for the JSONL file; messages outside the date range and messages
     * rejected by buildRow are not counted.
     */
    private var loadedMessages: Int = 0
    /**
     * Volatile because the writer thread increments writtenMessages and sets writtenBytes while
     * the main thread reads both in snapshot.
     */
    @Volatile
    private var writtenMessages: Int = 0
    /**
     * Set once from exporter.writtenBytes() on the writer thread after finish, so it reflects the
     * complete output file.
     */
    @Volatile
    private var writtenBytes: Long = 0L
    /**
     * Filled from sink progress callbacks on the main thread. uploadTotalBytes stays 0 until the
     * sink reports a size, which keeps the UPLOADING bar indeterminate.
     */
    private var uploadBytes: Long = 0L
    private var uploadTotalBytes: Long = 0L
    /**
     * Text shown by the FAILED notification; only transitionToFailed sets it.
     */
    private var lastErrorMessage: String? = null

    /**
     * Id of the last message seen in the current peer, passed as offset_id so the next page
     * continues below it. A value of 0 means start from the newest message, or from toDate when
     * one is set.
     */
    private var currentOffsetId: Int = 0
    /**
     * Dialog id being loaded: first the requested dialog, then the legacy group's negative id
     * after a migration switch.
     */
    private var currentPeerDialogId: Long = 0L
    /**
     * Becomes true once loading moves to the legacy peer. It blocks a second switch, ends topic
     * scoping, and makes request errors finish loading instead of failing the export.
     */
    private var hasMigrationSwitched: Boolean = false
    /**
     * Peer мигрированной (legacy) группы, историю которой догружаем после текущего peer'а,
     * и offset, с которого начинаем.
     */
    private var pendingMigratedPeerId: Long? = null
    /**
     * Reset to 0 wherever a legacy peer is recorded, so the legacy history is read from its newest
     * message.
     */
    private var pendingMigratedOffsetId: Int = 0

    /**
     * Partial wake lock taken in onCreate and released in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Built once in buildNotification and changed by updateNotification. It is null after
     * onDestroy, which turns later updateNotification calls into no-ops.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * The same id is passed to startForeground, notify and cancel, so progress updates replace the
     * foreground notification in place.
     */
    private val notificationChannelId = IdFabric.ServiceNotifications.CHAT_HISTORY_EXPORT
    /**
     * Time of the last published progress. The writer thread reads it to decide whether to post a
     * throttled update, which is why it is volatile.
     */
    @Volatile
    private var lastProgressPostMs: Long = 0L
    /**
     * Set by onDestroy and transitionToFailed. The I/O executor tasks, the writer thread and the
     * network callbacks poll it to stop work early.
     */
    @Volatile
    private var isCancelled: Boolean = false

    /** Финальный файл экспорта; удаляется в onDestroy. */
    private var finalFile: File? = null

    /** JSONL temp — пишется в LOADING, читается в WRITING. */
    private var tempJsonl: File? = null
    /**
     * Opened in prepareTempFiles and written to only from the loading executor. It is closed
     * either in runWritingPhase after the executor is drained, or in teardownIo.
     */
    private var jsonlWriter: BufferedWriter? = null

    /**
     * Exporter in use during WRITING, kept here so teardownIo can close it from the main thread;
     * onWritingFinished clears it.
     */
    private var writer: ChatHistoryExportWriter? = null

    /** Хендл доставки — для cancel(). */
    private var sinkHandle: ChatHistoryDestinationSink.SinkHandle? = null

    /**
     * Shared codec for JSONL rows. encodeDefaults writes every field of a row, and
     * ignoreUnknownKeys lets decoding tolerate extra keys.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Incremented when loading resumes after a network pause. Each request captures the value when
     * it is sent, and its response is dropped once the value no longer matches, so a late reply
     * cannot advance the offset twice.
     */
    private var loadGeneration: Int = 0
    /**
     * True while setAppPaused(false, ...) from onStartCommand is in effect, so onDestroy re-pauses
     * the connection only if this service un-paused it.
     */
    private var connectionKeepAliveAcquired: Boolean = false

    /** Single worker для JSONL I/O — один экземпляр на сеанс, drain все задачи до writing phase. */
    private var loadingIoExecutor: ExecutorService? = null

    // endregion

    // region lifecycle

    override fun onCreate() {
        super.onCreate()
        // Every request this service sends is bound to this guid, so cancelRequestsForGuid drops
        // all of its in-flight calls at once on resume or destroy.
        classGuid = ConnectionsManager.generateClassGuid()

        // setReferenceCounted(false) lets the single release in onDestroy free the lock. The
        // acquire timeout releases it by itself if onDestroy is never reached.
        wakeLock = (getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iMe:ChatHistoryExport")
            ?.apply {
                setReferenceCounted(false)
                // Страховочный предел удержания — 2 часа.
                acquire(2 * 60 * 60 * 1000L)
            }
    }

    /**
     * Each start takes the request queued in ChatHistoryExportHelper; with none, the service stops
     * at once. START_NOT_STICKY keeps the system from restarting the service after process death,
     * when no queued request would remain.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Запрос передаётся через ChatHistoryExportHelper, а не через extras intent'а.
        val pending = ChatHistoryExportHelper.consumePendingRequest()
        val req = pending
        if (req == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        request = req
        accountInstance = AccountInstance.getInstance(req.account)
        // Connection-state events drive the WAITING_FOR_NETWORK pause and resume in
        // onConnectionStateChanged.
        accountInstance.notificationCenter.addObservers(this, intArrayOf(
            NotificationCenter.didUpdateConnectionState,
        ))
        // Un-pauses the account's connection so requests keep flowing while the app's UI is in the
        // background.
        accountInstance.connectionsManager.setAppPaused(false, false)
        connectionKeepAliveAcquired = true
        buildNotification()
        // Enters the foreground right after the notification is built, before any network work
        // starts.
        startForeground(notificationChannelId, notificationBuilder!!.build())

        currentPeerDialogId = req.dialogId
        currentOffsetId = 0

        ChatHistoryExportHelper.markRunning(req)
        // Must run before any page is loaded, because writeJsonlRow silently drops rows while
        // jsonlWriter is null.
        prepareTempFiles()
        state = ChatHistoryExportState.COUNT_PASS
        publishProgress(force = true)

        // Для обычного (не топик) экспорта сначала узнаём, была ли группа мигрирована.
        fetchMigrationInfoThenStart()
        return START_NOT_STICKY
    }

    /**
     * Для экспорта всего канала перед COUNT_PASS получаем `ChatFull.migrated_from_chat_id`
     * через `channels.getFullChannel`. Если legacy-чат есть — кладём его id в
     * [pendingMigratedPeerId], и после текущего peer'а переключаемся на него. При ошибке или
     * пустом ответе просто продолжаем без миграции.
     */
    private fun fetchMigrationInfoThenStart() {
        // Topic exports skip the lookup, so they never switch to a legacy peer.
        if (request.topicId != 0L) {
            sendCountRequest()
            return
        }
        // Channels and supergroups have negative dialog ids. Example: dialogId -12345 gives
        // channel id 12345, while a user dialog with a positive id gives a non-positive value and
        // skips the lookup.
        val supergroupChannelId = -currentPeerDialogId
        if (supergroupChannelId <= 0) {
            sendCountRequest()
            return
        }
        // Only chats already cached by the messages controller and flagged as channels are
        // queried.
        val chat = accountInstance.messagesController.getChat(supergroupChannelId)
        if (chat == null || !ChatObject.isChannel(chat)) {
            sendCountRequest()
            return
        }
        val req = TLRPC.TL_channels_getFullChannel().apply {
            channel = MessagesController.getInputChannel(chat)
        }
        // The reply is handled on the main thread. An error or any response other than a channel
        // chatFull leaves migratedChat at 0, and the count pass then starts without a legacy peer.
        val rid = accountInstance.connectionsManager.sendRequest(req) { response, _ ->
            AndroidUtilities.runOnUIThread {
                if (isCancelled || isFinishing.get()) return@runOnUIThread
                val full = (response as? TLRPC.TL_messages_chatFull)
                    ?.full_chat as? TLRPC.TL_channelFull
                val migratedChat = full?.migrated_from_chat_id ?: 0L
                if (migratedChat != 0L) {
                    // Negated to form the legacy group's dialog id, the same way
                    // captureMigrationIfNeeded stores it.
                    pendingMigratedPeerId = -migratedChat
                    pendingMigratedOffsetId = 0
                }
                sendCountRequest()
            }
        }
        accountInstance.connectionsManager.bindRequestToGuid(rid, classGuid)
    }

    /**
     * Called by the system when the foreground-service time limit for the service's type runs out.
     * An unfinished export becomes a TIMEOUT failure, and transitionToFailed then stops the
     * service.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        super.onTimeout(startId, fgsType)
        if (state != ChatHistoryExportState.COMPLETED) {
            transitionToFailed(
                message = forkString(R.string.chat_export_history_error_unknown),
                error = ChatHistoryExportError.TIMEOUT,
            )
        } else {
            stopSelf()
        }
    }

    /**
     * isCancelled is set first so the executor, the writer thread and pending callbacks stop. Then
     * the network, wake lock, I/O and both files are released. CANCELLED is published only when no
     * terminal state was reached.
     */
    override fun onDestroy() {
        super.onDestroy()
        isCancelled = true

        if (::accountInstance.isInitialized) {
            accountInstance.notificationCenter.removeObservers(this, intArrayOf(
                NotificationCenter.didUpdateConnectionState,
            ))
            // Drops every request bound to this service, including a delayed page request that has
            // already been sent.
            accountInstance.connectionsManager.cancelRequestsForGuid(classGuid)
            if (connectionKeepAliveAcquired) {
                // Restores the paused connection only when the UI is still in the background, and
                // leaves it active if the user has returned to the app.
                if (ApplicationLoader.mainInterfacePaused) {
                    accountInstance.connectionsManager.setAppPaused(true, false)
                }
                connectionKeepAliveAcquired = false
            }
        }

        runCatching {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        }
        wakeLock = null
        // Closes the sink and writers before the files they use are deleted below.
        teardownIo()
        tempJsonl?.also { runCatching { it.delete() } }
        tempJsonl = null
        // The final export file in the cache directory is removed here as well as the temp JSONL.
        finalFile?.also { runCatching { it.delete() } }
        finalFile = null
        notificationBuilder = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        NotificationManagerCompat.from(ApplicationLoader.applicationContext).cancel(notificationChannelId)

        // request may be uninitialized when onStartCommand found no pending request, and terminal
        // states have already announced their outcome.
        if (::request.isInitialized && state !in TERMINAL_STATES) {
            state = ChatHistoryExportState.CANCELLED
            publishCancelled()
        }
        ChatHistoryExportHelper.clearCurrent()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // endregion

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        // Only connection-state changes are subscribed, in onStartCommand.
        if (id == NotificationCenter.didUpdateConnectionState) {
            onConnectionStateChanged()
        }
    }

    /**
     * On network loss, pauses only from COUNT_PASS, from LOADING, or from UPLOADING to
     * SavedMessages, and saves the phase in pendingResumeState. On reconnect it restores that
     * phase, LOADING by default, and bumps loadGeneration so old replies are ignored. It cancels
     * those requests and re-sends the count or page request from the saved offset; a resumed
     * UPLOADING sends nothing new.
     */
    private fun onConnectionStateChanged() {
        val isWaitingForNetwork = accountInstance.connectionsManager.connectionState ==
            ConnectionsManager.ConnectionStateWaitingForNetwork
        if (isWaitingForNetwork && state != ChatHistoryExportState.WAITING_FOR_NETWORK &&
            state in IN_FLIGHT_STATES && !isLocalDeliveryUpload()
        ) {
            pendingResumeState = state
            state = ChatHistoryExportState.WAITING_FOR_NETWORK
            updateNotification()
            publishProgress(force = true)
            return
        }
        if (!isWaitingForNetwork && state == ChatHistoryExportState.WAITING_FOR_NETWORK) {
            val resumeState = pendingResumeState ?: ChatHistoryExportState.LOADING
            pendingResumeState = null
            state = resumeState
            loadGeneration++
            updateNotification()
            publishProgress(force = true)
            when (resumeState) {
                ChatHistoryExportState.COUNT_PASS -> {
                    accountInstance.connectionsManager.cancelRequestsForGuid(classGuid)
                    sendCountRequest()
                }
                ChatHistoryExportState.LOADING -> {
                    accountInstance.connectionsManager.cancelRequestsForGuid(classGuid)
                    sendLoadingRequest()
                }
                else -> Unit
            }
        }
    }

    private val isFinishing = AtomicBoolean(false)

    private var pendingResumeState: ChatHistoryExportState? = null

    /**
     * Uploads to any destination other than SavedMessages count as local and keep running when the
     * network drops; only delivery to SavedMessages pauses.
     */
    private fun isLocalDeliveryUpload(): Boolean {
        return state == ChatHistoryExportState.UPLOADING &&
            request.destination != ChatHistoryExportDestination.SavedMessages
    }

    // region prepareTempFiles()

    /** Подготавливает JSONL temp-файл + сбрасывает старые stale temp'ы (>1h). */
    private fun prepareTempFiles() {
        // The same directory also holds the final files from executeWriting, so the sweep below
        // removes older exports too. Example: with the one-hour TTL, a file modified 61 minutes
        // ago is deleted and one modified 59 minutes ago stays.
        val cacheRoot = File(ApplicationLoader.applicationContext.cacheDir, "chat_export").also { it.mkdirs() }
        // Cleanup failures are ignored so they cannot block a new export.
        runCatching {
            val now = System.currentTimeMillis()
            val ttlMs = 60 * 60 * 1000L
            cacheRoot.listFiles()?.forEach { f ->
                if (now - f.lastModified() > ttlMs) f.delete()
            }
        }
        // Named by exportId, so a leftover temp from the same export is replaced rather than
        // appended to.
        val tmp = File(cacheRoot, "${request.exportId}.jsonl")
        if (tmp.exists()) tmp.delete()
        tempJsonl = tmp
        // FileOutputStream truncates the file, and the writer stays open for the whole LOADING
        // phase.
        jsonlWriter = BufferedWriter(OutputStreamWriter(FileOutputStream(tmp), Charsets.UTF_8))
    }

    // endregion

    // region buildNotification()

    private fun buildNotification() {
        notificationBuilder = ServiceNotificationsUtils.createCancellableNotification(
            "iMe_ChatHistoryExportChannel",
            R.drawable.msg_download,
            StopChatHistoryExportReceiver::class.java,
        )
        // Тап по уведомлению открывает LaunchActivity с action'ом возобновления.
        notificationBuilder?.setContentIntent(buildResumePendingIntent())
        // post = false because startForeground in onStartCommand posts the first build.
        updateNotification(post = false)
    }

    /**
     * CLEAR_TOP with SINGLE_TOP delivers the resume action to an existing LaunchActivity instead
     * of stacking a new one. FLAG_IMMUTABLE keeps the wrapped intent fixed, and
     * FLAG_UPDATE_CURRENT refreshes an earlier PendingIntent with the same request code.
     */
    private fun buildResumePendingIntent(): PendingIntent {
        val ctx = ApplicationLoader.applicationContext
        val intent = Intent(ctx, LaunchActivity::class.java).apply {
            action = "com.dalsaLix.action.CHAT_EXPORT_RESUME"
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(ctx, IdFabric.RequestCode.CHAT_HISTORY_EXPORT_RESUME, intent, flags)
    }

    // endregion

    // region LOADING phase

    private fun sendCountRequest() {
        // Count-pass запрашивает одно сообщение только ради общего count.
        if (isTopicScoped()) {
            sendSearchRequest(limit = 1, isCount = true)
        } else {
            sendGetHistoryRequest(limit = 1, isCount = true)
        }
    }

    /**
     * Pages hold 100 messages, and processMessagesChunk reads a full page as a sign that more
     * history follows.
     */
    private fun sendLoadingRequest() {
        if (isTopicScoped()) {
            sendSearchRequest(limit = 100, isCount = false)
        } else {
            sendGetHistoryRequest(limit = 100, isCount = false)
        }
    }

    /** `true` — экспорт топика, пока не было переключения на мигрированный peer. */
    private fun isTopicScoped(): Boolean = request.topicId != 0L && !hasMigrationSwitched

    /**
     * `messages.getHistory(peer, offset_id, limit)` — фильтр по датам выполняется
     * в [processMessagesChunk]; верхняя граница для первой страницы задаётся через `offset_date`.
     */
    private fun sendGetHistoryRequest(limit: Int, isCount: Boolean) {
        // Captured before sending so onSearchResponse can tell whether a network resume has
        // replaced this request.
        val myLoadGeneration = loadGeneration
        // Example: with toDate set, the first request has offset_id 0 and offset_date toDate, so
        // the page starts at messages before that time. Later pages have a non-zero offset_id and
        // offset_date 0.
        val req = TLRPC.TL_messages_getHistory().apply {
            peer = accountInstance.messagesController.getInputPeer(currentPeerDialogId)
            offset_id = currentOffsetId
            // Первая страница начинается с request.toDate, если он задан.
            offset_date = if (offset_id == 0 && request.toDate > 0) request.toDate else 0
            add_offset = 0
            this.limit = limit
            max_id = 0
            min_id = 0
            hash = 0
        }
        val rid = accountInstance.connectionsManager.sendRequest(req) { response, error ->
            AndroidUtilities.runOnUIThread {
                onSearchResponse(response, error, isCount, myLoadGeneration)
            }
        }
        accountInstance.connectionsManager.bindRequestToGuid(rid, classGuid)
    }

    /**
     * Used for topic exports. The server applies fromDate and toDate as min_date and max_date, and
     * offset_id pages downward the same way as getHistory.
     */
    private fun sendSearchRequest(limit: Int, isCount: Boolean) {
        val myLoadGeneration = loadGeneration
        val req = TLRPC.TL_messages_search().apply {
            q = ""
            filter = TLRPC.TL_inputMessagesFilterEmpty()
            min_date = request.fromDate
            max_date = request.toDate
            offset_id = currentOffsetId
            add_offset = 0
            this.limit = limit
            max_id = 0
            min_id = 0
            hash = 0
            peer = accountInstance.messagesController.getInputPeer(currentPeerDialogId)
            // Для топика ограничиваем поиск его веткой (флаг top_msg_id).
            if (request.topicId != 0L && !hasMigrationSwitched) {
                // topicId is a Long and is narrowed to Int for top_msg_id.
                val thread = request.topicId.toInt()
                flags = flags or 2
                top_msg_id = thread
            }
        }
        val rid = accountInstance.connectionsManager.sendRequest(req) { response, error ->
            AndroidUtilities.runOnUIThread {
                onSearchResponse(response, error, isCount, myLoadGeneration)
            }
        }
        accountInstance.connectionsManager.bindRequestToGuid(rid, classGuid)
    }

    /**
     * Shared by both request types. Replies are dropped once a terminal transition has begun,
     * after cancellation, or when loadGeneration has moved on. While paused, errors are ignored;
     * on the legacy peer, an error ends loading with what is already stored; any other error fails
     * the export.
     */
    private fun onSearchResponse(
        response: TLObject?,
        error: TLRPC.TL_error?,
        isCount: Boolean,
        myLoadGeneration: Int,
    ) {
        if (isFinishing.get()) return
        if (isCancelled) return
        if (myLoadGeneration != loadGeneration) return

        if (error != null) {
            val errText = error.text ?: ""
            // Пока ждём сеть, ошибки игнорируем — запрос повторится после восстановления.
            if (state == ChatHistoryExportState.WAITING_FOR_NETWORK) {
                return
            }

            // После переключения на мигрированный peer ошибка не роняет экспорт —
            // пишем уже набранный jsonl.
            if (hasMigrationSwitched) {
                runWritingPhase()
                return
            }

            transitionToFailed(
                message = LocaleController.formatStringInternal(R.string.chat_export_history_error_generic, errText),
                error = ChatHistoryExportError.API_ERROR,
                errorMessage = errText,
            )
            return
        }
        // Any non-null response that is not messages_Messages fails with an unknown error.
        val res = response as? TLRPC.messages_Messages
        if (res == null) {
            transitionToFailed(message = forkString(R.string.chat_export_history_error_unknown))
            return
        }

        if (isCount) {
            // У slice/channel-ответов берём серверный count, иначе — размер списка.
            val total = when (res) {
                is TLRPC.TL_messages_messagesSlice -> res.count
                is TLRPC.TL_messages_channelMessages -> res.count
                else -> res.messages.size
            }
            // An empty chat fails before any page is loaded.
            if (total == 0) {
                transitionToFailed(
                    message = forkString(R.string.chat_export_history_error_no_messages),
                    error = ChatHistoryExportError.NO_MESSAGES,
                )
                return
            }
            // Example: the count pass reports 5000 and fromDate is set. totalMessages becomes 0
            // because only part of those 5000 fall in range, so LOADING shows just the loaded
            // count.
            totalMessages = if (request.fromDate > 0) 0 else total
            state = ChatHistoryExportState.LOADING
            publishProgress(force = true)
            sendLoadingRequest()
            return
        }

        processMessagesChunk(res, myLoadGeneration)
    }

    /**
     * Handles one page, newest first. Users and chats are stored first so resolveSender and
     * resolvePeerDisplayName can find the names written into rows.
     */
    private fun processMessagesChunk(
        res: TLRPC.messages_Messages,
        myLoadGeneration: Int,
    ) {
        val chunk = res.messages ?: return
        accountInstance.messagesController.putUsers(res.users, false)
        accountInstance.messagesController.putChats(res.chats, false)

        // An empty page means the current peer has no more history.
        if (chunk.isEmpty()) {
            advanceToNextPhaseAfterCurrentPeer()
            return
        }

        val fromDate = request.fromDate
        val toDate = request.toDate

        for (tdMsg in chunk) {
            // The offset advances for every message, skipped ones included, so the next page
            // starts below the oldest message seen.
            currentOffsetId = tdMsg.id
            val day = tdMsg.date
            // Messages newer than toDate are skipped. Because pages come newest first, loading
            // continues past them.
            if (toDate > 0 && day > toDate) continue
            // Дошли до сообщений старше fromDate — история peer'а в диапазоне закончилась.
            if (fromDate > 0 && day < fromDate) {
                advanceToNextPhaseAfterCurrentPeer()
                return
            }
            val msgObj = MessageObject(request.account, tdMsg, false, false)
            captureMigrationIfNeeded(msgObj)
            // Messages that buildRow rejects are neither written nor counted, but their ids still
            // move the offset.
            val jsonRow = buildRow(msgObj) ?: continue
            writeJsonlRow(jsonRow)
            loadedMessages++
            publishProgressThrottled()
        }

        // Example: a page of 100 schedules the next request after 300 ms, while a page of 37 ends
        // the current peer. The delayed runnable re-checks cancellation and generation because
        // either may change during the wait.
        if (chunk.size >= 100) {
            // Полная страница — запрашиваем следующую с задержкой 300 мс.
            AndroidUtilities.runOnUIThread({
                if (isCancelled || isFinishing.get()) return@runOnUIThread
                if (myLoadGeneration != loadGeneration) return@runOnUIThread
                sendLoadingRequest()
            }, 300L)
        } else {
            // Короткая страница — история текущего peer'а закончилась.
            advanceToNextPhaseAfterCurrentPeer()
        }
    }

    /**
     * Запоминает `chat_id` legacy-группы из service-сообщения
     * `TL_messageActionChannelMigrateFrom` при экспорте всего чата (не топика).
     */
    private fun captureMigrationIfNeeded(msgObj: MessageObject) {
        // Only the first switch is honoured, and topic exports ignore migration.
        if (hasMigrationSwitched) return
        if (request.topicId != 0L) return
        val msg = msgObj.messageOwner ?: return
        val migrate = msg.action as? TLRPC.TL_messageActionChannelMigrateFrom ?: return
        // chat_id is negated so it can serve as the legacy group's dialog id.
        pendingMigratedPeerId = -migrate.chat_id.toLong()
        pendingMigratedOffsetId = 0
    }

    /**
     * История текущего peer'а загружена. Если найден legacy-peer, переключаемся на него
     * и продолжаем загрузку, иначе — переходим к записи.
     */
    private fun advanceToNextPhaseAfterCurrentPeer() {
        // Runs each time a peer's history ends. The first time, if a legacy peer is pending, it
        // switches to that peer and keeps loading with getHistory, since topic scoping ends here.
        // Otherwise, and after the switch, it moves to writing.
        val pending = pendingMigratedPeerId
        if (!hasMigrationSwitched && pending != null && pending != 0L) {
            hasMigrationSwitched = true
            currentPeerDialogId = pending
            currentOffsetId = pendingMigratedOffsetId
            sendLoadingRequest()
            return
        }
        runWritingPhase()
    }

    /**
     * Serialization and the write both run on the executor thread in submission order, so the file
     * keeps the pages' newest-first order. A failed write posts a WRITE_ERROR failure to the main
     * thread.
     */
    private fun writeJsonlRow(row: JsonlMessageRow) {
        // Запись в JSONL идёт на отдельном однопоточном executor'е.
        ensureLoadingIoExecutor().execute {
            // Tasks queued before a cancel or failure become no-ops.
            if (isCancelled) return@execute
            val w = jsonlWriter ?: return@execute
            runCatching {
                w.write(json.encodeToString(JsonlMessageRow.serializer(), row))
                w.write("\n")
            }.onFailure { ex ->
                AndroidUtilities.runOnUIThread {
                    transitionToFailed(
                        message = ex.message ?: forkString(R.string.chat_export_history_error_unknown),
                        error = ChatHistoryExportError.WRITE_ERROR,
                        errorMessage = ex.toAnalyticsDetail(),
                    )
                }
            }
        }
    }

    /**
     * Creates one named worker thread lazily. drainLoadingIoExecutor clears the field, so a later
     * call would create a fresh executor.
     */
    private fun ensureLoadingIoExecutor(): ExecutorService {
        return loadingIoExecutor ?: Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ChatHistoryExportLoadingIo")
        }.also { loadingIoExecutor = it }
    }

    /**
     * Called on the main thread, which it blocks for at most 30 seconds while queued rows are
     * written. The field is cleared before shutdown, so when runWritingPhase and teardownIo both
     * call it, only the first call waits.
     */
    private fun drainLoadingIoExecutor() {
        val ex = loadingIoExecutor ?: return
        loadingIoExecutor = null
        ex.shutdown()
        try {
            // Ждём завершения очереди не дольше 30 сек.
            ex.awaitTermination(30, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that the catch swallowed.
            Thread.currentThread().interrupt()
        }
    }

    // endregion

    // region WRITING phase

    private fun runWritingPhase() {
        // Draining must come before flush and close; otherwise, rows still in the queue would hit
        // a closed writer or be lost.
        drainLoadingIoExecutor()

        val closeResult = runCatching {
            jsonlWriter?.flush()
            jsonlWriter?.close()
        }
        // Cleared whether or not closing succeeded, so teardownIo does not close it again.
        jsonlWriter = null
        closeResult.onFailure { ex ->
            transitionToFailed(
                message = ex.message ?: forkString(R.string.chat_export_history_error_unknown),
                error = ChatHistoryExportError.WRITE_ERROR,
                errorMessage = ex.toAnalyticsDetail(),
            )
            return
        }

        // Reached when every message fell outside the date range or was rejected by buildRow, so
        // no JSONL rows exist to write.
        if (loadedMessages == 0) {
            transitionToFailed(
                message = forkString(R.string.chat_export_history_error_no_messages),
                error = ChatHistoryExportError.NO_MESSAGES,
            )
            return
        }

        // Дальше прогресс считается от реально загруженных сообщений.
        totalMessages = loadedMessages

        // WRITING is not in IN_FLIGHT_STATES, so losing the network from here on does not pause
        // the export.
        state = ChatHistoryExportState.WRITING
        publishProgress(force = true)

        // Запись файла — в отдельном потоке, не на UI-потоке.
        Thread(::executeWriting, "ChatHistoryExportWriter").start()
    }

    /**
     * Runs on the writer thread. It builds the output name, writes the JSONL rows oldest first
     * through the chosen exporter, and hands the file to onWritingFinished on the main thread. Any
     * failure is reported there as WRITE_ERROR unless the export was already cancelled, and
     * finally closes the exporter on every path.
     */
    private fun executeWriting() {
        if (isCancelled) return
        var newExporter: ChatHistoryExportWriter? = null
        try {
            val finalJsonl = tempJsonl ?: error("temp file missing")
            val cacheRoot = File(ApplicationLoader.applicationContext.cacheDir, "chat_export").also { it.mkdirs() }

            // Example: the title "Team / Notes" becomes "Team_Notes". A title of only symbols,
            // such as "!!!", collapses to "_", is trimmed to empty and falls back to "chat".
            // Longer titles are cut to 40 characters.
            val safeTitle = request.chatTitle.replace(UNSAFE_FILE_NAME_CHARS, "_")
                .trim('_').take(40).ifEmpty { "chat" }
            // The date stamp uses the device time zone, and Locale.US keeps its digits ASCII.
            val dateStamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getDefault()
            }.format(Date())
            val finalName = "ChatExport_${safeTitle}_$dateStamp.${request.format.extension}"
            // Stored in finalFile before writing starts, so onDestroy deletes it even if writing
            // fails midway.
            val finalOut = File(cacheRoot, finalName)
            finalFile = finalOut

            val exporter: ChatHistoryExportWriter = when (request.format) {
                ChatHistoryExportFormat.HTML -> ChatHistoryHtmlWriter(finalOut, request)
                ChatHistoryExportFormat.JSON -> ChatHistoryJsonWriter(finalOut, request)
            }
            newExporter = exporter
            writer = exporter

            exporter.begin()
            // Both the index and the reverse read expect the JSONL file to be closed already;
            // runWritingPhase closes it before starting this thread.
            val offsets = buildOffsetIndex(finalJsonl)
            iterateReverseAndWrite(finalJsonl, offsets, exporter)
            exporter.finish()
            writtenBytes = exporter.writtenBytes()
            AndroidUtilities.runOnUIThread {
                onWritingFinished(finalOut, finalName)
            }
        } catch (throwable: Throwable) {
            // A cancelled or already finished export has announced its outcome, and teardownIo may
            // have closed the writer under this thread.
            if (isCancelled) return
            AndroidUtilities.runOnUIThread {
                transitionToFailed(
                    message = throwable.message ?: forkString(R.string.chat_export_history_error_unknown),
                    error = ChatHistoryExportError.WRITE_ERROR,
                    errorMessage = throwable.toAnalyticsDetail(),
                )
            }
        }
        finally {
            runCatching { newExporter?.close() }
        }
    }

    /**
     * Один линейный проход по temp-файлу чанками по 64 KB: собираем смещения начала строк.
     */
    private fun buildOffsetIndex(file: File): LongArray {
        // Returns the byte offset of each line start, in file order, and a newline at the very end
        // adds no entry. Example: for "a", newline, "bc", newline (length 5), the newline at 1
        // adds 2, and the newline at 4 gives 5, which is not below the length, so the result is
        // [0, 2].
        val length = file.length()
        if (length == 0L) return LongArray(0)
        // Capacity hint only; the list grows as needed.
        val offsets = ArrayList<Long>(loadedMessages.coerceAtLeast(16))
        offsets.add(0L)
        var pos = 0L
        val buffer = ByteArray(64 * 1024)
        file.inputStream().buffered(64 * 1024).use { stream ->
            while (true) {
                val read = stream.read(buffer)
                if (read <= 0) break
                var i = 0
                while (i < read) {
                    if (buffer[i] == '\n'.code.toByte()) {
                        val next = pos + i + 1L
                        if (next < length) offsets.add(next)
                    }
                    i++
                }
                pos += read.toLong()
            }
        }
        return offsets.toLongArray()
    }

    /**
     * JSONL записан от новых сообщений к старым; читаем его с конца, чтобы экспорт
     * шёл от старых к новым.
     */
    private fun iterateReverseAndWrite(
        file: File,
        offsets: LongArray,
        output: ChatHistoryExportWriter,
    ) {
        // Walks the offsets from last to first and reads each line by seek, so the whole file
        // never has to sit in memory. Rows that fail to decode are skipped without error.
        if (offsets.isEmpty()) return
        val raf = RandomAccessFile(file, "r")
        raf.use { r ->
            val fileLen = r.length()
            var prevDate: String? = null
            var prevRow: JsonlMessageRow? = null
            var rowIndex = offsets.size - 1
            while (rowIndex >= 0) {
                if (isCancelled) return
                val start = offsets[rowIndex]
                // Example with offsets [0, 2] over 5 bytes: index 1 reads bytes 2 to 5, giving
                // "bc" once the newline is dropped, and index 0 then reads bytes 0 to 2, giving
                // "a".
                val end = if ((rowIndex + 1) < offsets.size) offsets[rowIndex + 1] else fileLen
                val lineLen = (end - start).toInt()
                if (lineLen <= 0) { rowIndex--; continue }
                val bytes = ByteArray(lineLen)
                r.seek(start)
                r.readFully(bytes)
                val content = if (lineLen != 0 && bytes[lineLen - 1] == '\n'.code.toByte())
                    String(bytes, 0, lineLen - 1, Charsets.UTF_8)
                else
                    String(bytes, Charsets.UTF_8)
                if (content.isEmpty()) { rowIndex--; continue }

                val row = runCatching {
                    json.decodeFromString(JsonlMessageRow.serializer(), content)
                }.getOrNull()
                if (row != null) {
                    val day = formatDayKey(row.date)
                    // A divider is written whenever the local calendar day differs from the
                    // previous written row, including before the first row.
                    if (prevDate != day) {
                        output.writeDateDivider(row.date)
                        prevDate = day
                    }
                    // Сообщения одного отправителя с разницей до 3 минут группируются.
                    val grouped = prevRow != null &&
                        prevRow.fromId == row.fromId &&
                        prevRow.type == "default" && row.type == "default" &&
                        (row.date - prevRow.date).let { it >= 0 && it < 181 }
                    // Grouping example: two default rows from the same sender at 100 and 280
                    // seconds differ by 180 and are grouped, but at 281 they are not. A service
                    // row between them breaks the run, and a negative gap also ends grouping.
                    output.write(row, grouped)
                    prevRow = row
                    // Checked again after the write because teardownIo can close the exporter from
                    // the main thread during a cancel.
                    if (isCancelled) return
                    writtenMessages++
                    // Прогресс не чаще раза в 500 мс, публикуется на UI-потоке.
                    val now = System.currentTimeMillis()
                    // Only a pre-check on this thread; publishProgressThrottled repeats the test
                    // on the main thread before anything is posted.
                    if (now - lastProgressPostMs >= 500) {
                        AndroidUtilities.runOnUIThread {
                            publishProgressThrottled()
                        }
                    }
                }
                rowIndex--
            }
        }
    }

    // endregion

    // region UPLOADING + COMPLETED

    private fun onWritingFinished(file: File, filename: String) {
        // executeWriting's finally has already closed the exporter, and clearing the field keeps
        // teardownIo from closing it again.
        writer = null
        if (isCancelled || isFinishing.get()) return
        state = ChatHistoryExportState.UPLOADING
        publishProgress(force = true)

        // Each sink callback below is handled on the main thread, where every other state change
        // of this class happens.
        val sink = ChatHistoryDestinationSinkFactory.create(request.destination)
        sinkHandle = sink.deliver(
            file,
            request,
            filename,
            object : ChatHistoryDestinationSink.SinkCallbacks {
                override fun onProgress(bytesSent: Long, totalBytes: Long) {
                    AndroidUtilities.runOnUIThread {
                        uploadBytes = bytesSent
                        uploadTotalBytes = totalBytes
                        publishProgressThrottled()
                    }
                }

                override fun onSuccess(uri: Uri?) {
                    AndroidUtilities.runOnUIThread {
                        transitionToCompleted(deliveredUri = uri)
                    }
                }

                override fun onFailure(error: Throwable) {
                    AndroidUtilities.runOnUIThread {
                        transitionToFailed(
                            message = error.message ?: forkString(R.string.chat_export_history_error_unknown),
                            error = ChatHistoryExportError.DELIVERY_ERROR,
                            errorMessage = error.toAnalyticsDetail(),
                        )
                    }
                }
            },
        )
    }

    /**
     * compareAndSet on isFinishing lets only the first terminal transition run, so a later failure
     * or a second success returns at once. I/O is torn down before COMPLETED is published and the
     * service stops.
     */
    private fun transitionToCompleted(deliveredUri: Uri?) {
        if (!isFinishing.compareAndSet(false, true)) return
        teardownIo()
        state = ChatHistoryExportState.COMPLETED
        publishProgress(force = true)

        AnalyticsManager.trackEvent(
            AnalyticsEvent.ChatHistoryExport.Completed(request.source),
        )
        NotificationCenter.getGlobalInstance().postNotificationName(
            NotificationCenter.chatHistoryExportCompleted,
            request,
            deliveredUri,
        )
        stopSelf()
    }

    /**
     * Sets isCancelled as well as isFinishing so the writer thread and executor tasks stop. It
     * posts a progress event whose snapshot carries the error text, then the failed event with the
     * request and the message wrapped in a RuntimeException. errorMessage, when given, is the
     * detail sent to analytics.
     */
    private fun transitionToFailed(
        message: String,
        error: ChatHistoryExportError = ChatHistoryExportError.UNKNOWN,
        errorMessage: String? = null,
    ) {
        if (!isFinishing.compareAndSet(false, true)) return
        isCancelled = true
        teardownIo()
        state = ChatHistoryExportState.FAILED
        lastErrorMessage = message
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ChatHistoryExport.Failed(
                request.source,
                error.code,
                errorMessage.orEmpty(),
            ),
        )
        NotificationCenter.getGlobalInstance().postNotificationName(
            NotificationCenter.chatHistoryExportProgress,
            snapshot(errorMessage = message),
        )
        NotificationCenter.getGlobalInstance().postNotificationName(
            NotificationCenter.chatHistoryExportFailed,
            request,
            RuntimeException(message),
        )
        stopSelf()
    }

    /**
     * Order matters: the sink is cancelled first, then the exporter is closed, then queued JSONL
     * rows are drained before jsonlWriter is closed. Repeated calls are harmless because each
     * reference is cleared after use.
     */
    private fun teardownIo() {
        sinkHandle?.cancel()
        sinkHandle = null
        runCatching { writer?.close() }
        writer = null
        drainLoadingIoExecutor()
        runCatching { jsonlWriter?.close() }
        jsonlWriter = null
    }

    /**
     * Posted only from onDestroy, for a run that ended without reaching a terminal state.
     */
    private fun publishCancelled() {
        NotificationCenter.getGlobalInstance().postNotificationName(
            NotificationCenter.chatHistoryExportCancelled,
            request,
        )
    }

    // endregion

    // region progress + notification

    private fun publishProgressThrottled() {
        // Cheap early exit; publishProgress(force = false) applies the same 500 ms window.
        if (System.currentTimeMillis() - lastProgressPostMs < 500) return
        publishProgress(force = false)
    }

    /**
     * A forced post also resets the window, so throttled posts within 500 ms after a phase change
     * are skipped. Example: after a forced post at time 0, a throttled call at 400 ms is dropped
     * and one at 520 ms goes out.
     */
    private fun publishProgress(force: Boolean) {
        val now = System.currentTimeMillis()
        if (!force && now - lastProgressPostMs < 500) return
        lastProgressPostMs = now
        NotificationCenter.getGlobalInstance().postNotificationName(
            NotificationCenter.chatHistoryExportProgress,
            snapshot(),
        )
        updateNotification()
        ChatHistoryExportHelper.updateProgress(snapshot())
    }

    /**
     * Captures the counters and state at call time; only transitionToFailed sets errorMessage.
     */
    private fun snapshot(errorMessage: String? = null): ChatHistoryExportProgress =
        ChatHistoryExportProgress(
            request.exportId,
            state,
            totalMessages,
            loadedMessages,
            writtenMessages,
            writtenBytes,
            uploadBytes,
            uploadTotalBytes,
            errorMessage,
        )

    /**
     * Maps the current state to notification text and a progress bar. LOADING stays indeterminate
     * while totalMessages is 0, and UPLOADING clamps byte counts to Int for setProgress. With post
     * = false, only the builder is updated.
     */
    private fun updateNotification(post: Boolean = true) {
        val builder = notificationBuilder ?: return
        val (text, max, progress, indeterminate) = when (state) {
            ChatHistoryExportState.COUNT_PASS -> NotifPayload(
                text = forkString(R.string.chat_export_history_progress_count),
                max = 0, progress = 0, indeterminate = true,
            )
            ChatHistoryExportState.LOADING -> NotifPayload(
                text = if (totalMessages > 0)
                    LocaleController.formatString(
                        "chat_export_history_progress_loading",
                        R.string.chat_export_history_progress_loading,
                        loadedMessages,
                        totalMessages,
                    )
                else
                    LocaleController.formatString(
                        "chat_export_history_progress_loading_unknown",
                        R.string.chat_export_history_progress_loading_unknown,
                        loadedMessages,
                    ),
                max = totalMessages,
                progress = loadedMessages,
                indeterminate = totalMessages <= 0,
            )
            ChatHistoryExportState.WRITING -> {
                val written = snapshot().getPercent()
                NotifPayload(
                    text = LocaleController.formatString(
                        "chat_export_history_progress_writing",
                        R.string.chat_export_history_progress_writing,
                        written,
                    ),
                    max = 100, progress = written, indeterminate = false,
                )
            }
            ChatHistoryExportState.UPLOADING -> {
                // Keeps the shown total no smaller than the bytes sent. Example: 3 MB sent with a
                // reported total of 0 shows the sent size as both values while the bar stays
                // indeterminate.
                val safeTotal = uploadTotalBytes.coerceAtLeast(uploadBytes)
                NotifPayload(
                    text = LocaleController.formatString(
                        "chat_export_history_progress_uploading",
                        R.string.chat_export_history_progress_uploading,
                        AndroidUtilities.formatFileSize(uploadBytes),
                        AndroidUtilities.formatFileSize(safeTotal),
                    ),
                    max = uploadTotalBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    progress = uploadBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    indeterminate = uploadTotalBytes <= 0,
                )
            }
            ChatHistoryExportState.WAITING_FOR_NETWORK -> NotifPayload(
                text = telegramString(R.string.WaitingForNetwork),
                max = 0, progress = 0, indeterminate = true,
            )
            ChatHistoryExportState.COMPLETED -> NotifPayload(
                text = forkString(R.string.chat_export_history_success_generic),
                max = 100, progress = 100, indeterminate = false,
            )
            ChatHistoryExportState.FAILED -> NotifPayload(
                text = lastErrorMessage ?: forkString(R.string.chat_export_history_error_unknown),
                max = 0, progress = 0, indeterminate = false,
            )
            ChatHistoryExportState.CANCELLED -> NotifPayload(
                text = forkString(R.string.chat_export_history_cancelled),
                max = 0, progress = 0, indeterminate = false,
            )
        }
        builder.setTicker(text)
        builder.setContentText(text)
        builder.setProgress(max, progress, indeterminate)
        if (post) {
            // Posting failures are ignored so a notification error never ends the export.
            runCatching {
                NotificationManagerCompat.from(ApplicationLoader.applicationContext)
                    .notify(notificationChannelId, builder.build())
            }
        }
    }

    /**
     * Destructured in updateNotification into text, max, progress and indeterminate.
     */
    private data class NotifPayload(val text: String, val max: Int, val progress: Int, val indeterminate: Boolean)

    // endregion

    // region row build

    /**
     * `null` — если у сообщения нет `messageOwner`, это создание топика при экспорте топика
     * или в сообщении нет экспортируемого содержимого.
     */
    private fun buildRow(msgObj: MessageObject): JsonlMessageRow? {
        /**
         * Service messages become "service" rows with rendered text, and other messages become
         * "default" rows. For default rows, the HTML and the entity segments are both derived from
         * the same plain text and raw entities.
         */
        val msg = msgObj.messageOwner ?: return null
        if (msg.action != null) {
            // В экспорте топика служебное сообщение о его создании пропускаем.
            if (request.topicId != 0L && msg.action is TLRPC.TL_messageActionTopicCreate) {
                return null
            }
            val sender = resolveSender(msgObj)
            val text = ChatHistoryServiceMessageRenderer.render(msgObj)
            return JsonlMessageRow(
                id = msg.id,
                date = msg.date,
                fromId = sender.first,
                fromName = sender.second,
                fromColor = sender.third,
                isOutgoing = msgObj.isOut,
                type = "service",
                serviceText = text,
            )
        }
        val plain = extractTextContent(msgObj)
        val poll = extractPoll(msgObj)
        val transc = msgObj.voiceTranscription?.takeIf { it.isNotEmpty() }
        /**
         * Example: a photo with no caption has empty text, no poll, no transcription and no
         * sticker alt, so it yields null and is not exported. A sticker with an alt still yields a
         * row with empty text.
         */
        val stickerAlt = extractStickerAlt(msgObj)
        // Сообщения без текста, опроса, расшифровки и alt стикера пропускаем.
        if (plain.isEmpty() && poll == null && transc.isNullOrEmpty() && stickerAlt.isNullOrEmpty()) return null

        val sender = resolveSender(msgObj)
        val rawEntities = msg.entities ?: emptyList()
        val textHtml = HtmlTextFormatter.renderHtml(plain, rawEntities)
        val segments = ChatHistoryJsonEntitySegmenter.segment(plain, rawEntities)
        /**
         * A reply id of 0 is stored as null.
         */
        val replyToId = msg.reply_to?.reply_to_msg_id?.takeIf { it != 0 }
        val forwardedFrom = extractForwardedFrom(msgObj)

        return JsonlMessageRow(
            id = msg.id,
            date = msg.date,
            editDate = msg.edit_date,
            fromId = sender.first,
            fromName = sender.second,
            fromColor = sender.third,
            isOutgoing = msgObj.isOut,
            type = "default",
            textHtml = textHtml.takeIf { it.isNotEmpty() },
            textPlain = plain,
            textEntities = segments
                .map {
                    JsonTextEntity(
                        type = it.type, text = it.text, href = it.href,
                        userId = it.userId, documentId = it.documentId, language = it.language,
                    )
                },
            transcription = transc?.toString(),
            stickerAlt = stickerAlt,
            replyToMsgId = replyToId,
            forwardedFromName = forwardedFrom,
            poll = poll,
        )
    }

    /**
     * A missing message or text yields an empty string.
     */
    private fun extractTextContent(msgObj: MessageObject): String =
        msgObj.messageOwner?.message?.toString().orEmpty()

    /**
     * Returns the first non-empty alt from a sticker or custom-emoji attribute. It returns null
     * when the message has no document or no attribute qualifies.
     */
    private fun extractStickerAlt(msgObj: MessageObject): String? {
        val doc = MessageObject.getDocument(msgObj.messageOwner) ?: return null
        val attrs = doc.attributes.orEmpty()
        for (attr in attrs) {
            when (attr) {
                is TLRPC.TL_documentAttributeSticker ->
                    attr.alt?.takeIf { it.isNotEmpty() }?.let { return it }
                is TLRPC.TL_documentAttributeCustomEmoji ->
                    attr.alt?.takeIf { it.isNotEmpty() }?.let { return it }
                else -> Unit
            }
        }
        return null
    }

    /**
     * A stored from_name takes precedence over resolving from_id; with neither present, null
     * leaves the row without a forward source.
     */
    private fun extractForwardedFrom(msgObj: MessageObject): String? {
        val fwd = msgObj.messageOwner?.fwd_from ?: return null
        if (fwd.from_name.isNullOrEmpty().not()) return fwd.from_name.toString()
        val fromPeer = fwd.from_id ?: return null
        return resolvePeerDisplayName(fromPeer)
    }

    /**
     * Result entries are matched to answers by comparing their option bytes, and an answer without
     * a matching result gets 0 voters and false flags. isAnonymous is the inverse of
     * public_voters, and totalVoters is 0 when results are absent.
     */
    private fun extractPoll(msgObj: MessageObject): PollData? {
        val media = MessageObject.getMedia(msgObj.messageOwner) ?: return null
        val pollMedia = media as? TLRPC.TL_messageMediaPoll ?: return null
        val poll = pollMedia.poll ?: return null
        val results = pollMedia.results
        val answersVoters = results?.results ?: emptyList()
        val totalVoters = results?.total_voters ?: 0
        val options = poll.answers.map { answer ->
            val voters = answersVoters.firstOrNull { it.option.contentEquals(answer.option) }
            PollOption(
                text = answer.text?.text.orEmpty(),
                voters = voters?.voters ?: 0,
                chosen = voters?.chosen ?: false,
                correct = voters?.correct ?: false,
            )
        }
        return PollData(
            question = poll.question?.text.orEmpty(),
            isAnonymous = !poll.public_voters,
            isQuiz = poll.quiz,
            isClosed = poll.closed,
            options = options,
            totalVoters = totalVoters,
        )
    }

    /**
     * Falls back from from_id to peer_id, so a message without an author is attributed to the chat
     * itself. With neither present, the chat title, or "?", is used with id 0 and color 0.
     */
    private fun resolveSender(msgObj: MessageObject): Triple<Long, String, Int> {
        val msg = msgObj.messageOwner
        val peer = msg?.from_id ?: msg?.peer_id
        if (peer == null) {
            return Triple(0L, request.chatTitle.ifEmpty { "?" }, 0)
        }
        val id = MessageObject.getPeerId(peer)
        val name = resolvePeerDisplayName(peer)
        // Masks the id to its low 31 bits to get a non-negative Int. Example: id 12345 gives
        // 12345, and id -100 gives 2147483548.
        val color = (id and 0x7fffffff).toInt()
        return Triple(id, name, color)
    }

    /**
     * Positive ids are users, and negative ids are chats looked up by the negated value. Unknown
     * peers fall back to "User #id" or "Chat #id", so a name is always returned.
     */
    private fun resolvePeerDisplayName(peer: TLRPC.Peer): String {
        val peerId = MessageObject.getPeerId(peer)
        return if (peerId > 0) {
            val user = accountInstance.messagesController.getUser(peerId)
            if (user != null) UserObject.getUserName(user) else "User #$peerId"
        } else {
            val chat = accountInstance.messagesController.getChat(-peerId)
            chat?.title ?: "Chat #${-peerId}"
        }
    }

    // endregion

    // region utils

    private fun formatDayKey(unixTimeSec: Int): String {
        // Builds a key only for comparing days. Calendar.MONTH is zero-based and the device time
        // zone applies, so two times on the same local day give equal keys.
        val cal = Calendar.getInstance()
        cal.timeInMillis = unixTimeSec * 1000L
        return "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.MONTH)}-${cal.get(Calendar.DAY_OF_MONTH)}"
    }

    /**
     * Reports only the exception class to analytics. Anonymous classes have an empty simple name,
     * so the fully qualified name is used for them.
     */
    private fun Throwable.toAnalyticsDetail(): String {
        return this::class.java.simpleName.ifEmpty { this::class.java.name }
    }

    // endregion

    companion object {
        /** Всё, кроме букв, цифр и `._-`, в имени файла заменяется на `_`. */
        private val UNSAFE_FILE_NAME_CHARS = Regex("[^\\p{L}\\p{N}._-]+")

        /**
         * Phases that depend on the network; WAITING_FOR_NETWORK can only be entered from one of
         * these.
         */
        private val IN_FLIGHT_STATES = setOf(
            ChatHistoryExportState.COUNT_PASS,
            ChatHistoryExportState.LOADING,
            ChatHistoryExportState.UPLOADING,
        )

        /**
         * States that have already announced their outcome; onDestroy publishes a cancellation
         * only outside this set.
         */
        private val TERMINAL_STATES = setOf(
            ChatHistoryExportState.COMPLETED,
            ChatHistoryExportState.FAILED,
            ChatHistoryExportState.CANCELLED,
        )
    }
}
