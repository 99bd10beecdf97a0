/*
 * Keeps a process-wide map of Telegram documents, keyed by fixed file name, built from the
 * messages of one channel, so callers can look up a document by file name. start first restores
 * documents that were serialized into preferences. It then resolves the channel id by username if
 * it is not yet known, and asks MessagesController to load that channel's messages.
 * NotificationCenter callbacks are accepted only when they carry the class guid generated for the
 * current request. Loaded documents replace the map and are written back to preferences as Base64
 * strings with a timestamp. While offline, flags record what must be reloaded once a
 * connection-state notification reports a connection.
 */
package com.dalsaLix.utils.helper

import android.util.Base64
import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.storage.data.utils.extentions.isDaysAgo
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway.isLogsEnabled
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.MessageObject
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.SerializedData
import org.telegram.tgnet.TLRPC
import timber.log.Timber

object VideoPreviewLoader
    : KoinComponent
    , NotificationCenter.NotificationCenterDelegate
{
    private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()
    private val preferenceHelper: PreferenceHelper by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val telegramControllersGateway: TelegramControllersGateway by inject()
    private val telegramApi: TelegramApi by inject()
    // These getters go through the gateway on every access, so connectionState is always read live
    // rather than cached.
    private val messagesController: MessagesController get() = telegramControllersGateway.getMessagesController()
    private val notificationCenter: NotificationCenter get() = telegramControllersGateway.getNotificationCenter()
    private val connectionState: Int get() = telegramControllersGateway.getConnectionsManager().connectionState

    // These three ids are registered together when a message load starts and removed together in
    // resetMessagesLoadingState, which also drops a connection observer added while waiting for
    // network.
    private val notificationIds = intArrayOf(
        NotificationCenter.messagesDidLoad
        , NotificationCenter.loadingMessagesFailed
        , NotificationCenter.didUpdateConnectionState
    )

    // Nothing shown resets this flag, including onDestroy, so preferences are read at most once
    // per process.
    private var isCacheChecked: Boolean = false
    private var isLoadingMessages: Boolean = false
    // The two reload flags are consumed by onConnectionStateChanged, and a chat reload takes
    // priority over a messages reload.
    private var shouldReloadMessages: Boolean = false
    private var shouldReloadChat: Boolean = false
    // getDocument requires a name to be in both this set and documents, and every shown write
    // updates the two together.
    private var documentNames: Set<String> = emptySet()
    // A new value is generated for each request, so late notifications from an earlier request
    // fail the guid check and are ignored.
    private var classGuid: Int = 0
    // It starts already disposed, so the first dispose() in start does nothing.
    private var chatLoadingDisposable: Disposable = Disposables.disposed()

    internal var isLoadingChat: Boolean = false
    internal var messagesLoadingRetriesCount: Int = 0
    // -1 means unresolved, and only a successful chat lookup in start sets a real id.
    internal var chatId: Long = -1L

    private var documents = emptyMap<String, TLRPC.Document>()

    // Runs once per process and restores the cached documents. The cache is dropped only when it
    // is stale and the device is not waiting for network, so an offline device keeps old previews.
    private fun checkCachedDocuments() {
        if(!isCacheChecked) {
            isCacheChecked = true

            // Cached previews older than three days are dropped unless the device is offline
            if (isDaysAgo(3L, preferenceHelper.videoPreviewsLastUpdateTime)) {
                if (connectionState != ConnectionsManager.ConnectionStateWaitingForNetwork) {
                    preferenceHelper.setVideoPreviewDocuments(emptyList())
                    documents = emptyMap()
                    documentNames = emptySet()

                    return@checkCachedDocuments
                }
            }

            if (preferenceHelper.videoPreviewDocuments.isNotEmpty()) {
                if (isLogsEnabled) {
                    Timber.d("[VideoPreviewLoader] preferenceHelper.videoPreviewDocuments.isNotEmpty() is true")
                }

                // Each stored string is Base64 of a serialized TL document, and its constructor id
                // is read before deserializing. Entries that throw are skipped. With associateBy,
                // a later entry with the same file name replaces an earlier one.
                documents = preferenceHelper.videoPreviewDocuments.mapNotNull {
                    try {
                        val data = SerializedData(Base64.decode(it, Base64.DEFAULT))
                        TLRPC.Document.TLdeserialize(data, data.readInt32(true), true)
                    } catch (error: Exception) {
                        if (isLogsEnabled) {
                            Timber.e(error,"[VideoPreviewLoader] deserialization failed")
                        }

                        null
                    }
                }.associateBy {
                    it.file_name_fixed
                }.apply {
                    // Names of the cached documents are made available to getDocument until a
                    // fresh message load replaces them.
                    documentNames = keys
                }

                if (isLogsEnabled) {
                    Timber.d("[VideoPreviewLoader] deserialization completed")
                }
            }
        }
    }

    // Requires a known chatId. When offline it only registers for connection changes and sets
    // shouldReloadMessages. When a load is already in flight, the call is ignored.
    internal fun loadMessages() {
        if (chatId == -1L) {
            isLogsEnabled.takeIf { it }?.let {
                Timber.d("[VideoPreviewLoader] chat id is missing, skip messages loading")
            }
        } else {
            if(connectionState == ConnectionsManager.ConnectionStateWaitingForNetwork) {
                isLogsEnabled.takeIf { it }?.let {
                    Timber.d("[VideoPreviewLoader] waiting for network before messages loading")
                }

                notificationCenter.addObserver(
                    this
                    , NotificationCenter.didUpdateConnectionState
                )
                shouldReloadMessages = true

                return@loadMessages
            }

            if (!isLoadingMessages) {
                isLogsEnabled.takeIf { it }?.let {
                    Timber.d("[VideoPreviewLoader] loadMessages()")
                }


                shouldReloadMessages = false
                // The guid is generated before observers are added and the request is sent, so the
                // answer to this request is the only one that matches.
                classGuid = ConnectionsManager.generateClassGuid()
                isLoadingMessages = true
                notificationCenter.addObservers(
                    this
                    , notificationIds
                )
                // The channel id is passed negated.
                messagesController.loadMessages(
                    -chatId
                    , 0
                    , true
                    , 100
                    , 0
                    , 0
                    , false
                    , 0
                    , classGuid
                    , 0
                    , 0
                    , 0
                    , 0
                    , 0
                    , 0
                    , false
                )
            } else {
                isLogsEnabled.takeIf { it }?.let {
                    Timber.d("[VideoPreviewLoader] loadMessages() skipped, already loading")
                }
            }
        }
    }

    // Called on every connection-state notification but acts only once connected. It then removes
    // the observer and runs start for a pending chat reload, otherwise loadMessages for a pending
    // messages reload.
    private fun onConnectionStateChanged() {
        isLogsEnabled.takeIf { it }?.let {
            Timber.d("[VideoPreviewLoader] connection state changed | connectionState: $connectionState")
        }

        if(telegramControllersGateway.getConnectionsManager().isConnected) {
            isLogsEnabled.takeIf { it }?.let {
                Timber.d("[VideoPreviewLoader] connected | shouldReloadChat: $shouldReloadChat, shouldReloadMessages: $shouldReloadMessages")
            }

            notificationCenter.removeObserver(
                this
                , NotificationCenter.didUpdateConnectionState
            )

            if(shouldReloadChat) {
                start()
            } else if(shouldReloadMessages) {
                loadMessages()
            }
        }
    }

    // Messages without a document are dropped by filterIsInstance. The map is replaced, not
    // merged, so cached documents absent from this load are lost. For example, three messages
    // where two share a file name and one has no document leave one entry.
    private fun onMessagesLoaded(messages: List<MessageObject>) {
        isLogsEnabled.takeIf { it }?.let {
            Timber.d("[VideoPreviewLoader] onMessagesLoaded() | total: ${messages.size}")
        }

        documents = messages.map {
            it.document
        }.filterIsInstance<TLRPC.Document>().associateBy {
            it.file_name_fixed
        }.apply {
            documentNames = keys
        }

        // A document that fails to serialize stays in memory but is left out of the stored list.
        documents.entries.fold(
            initial = mutableListOf<String>()
        ) { acc, entry ->
            try {
                Base64.encodeToString(
                    SerializedData().run {
                        entry.value.serializeToStream(this)
                        toByteArray()
                    }
                    , Base64.DEFAULT
                )
            } catch (error: Exception) {
                isLogsEnabled.takeIf { it }?.let {
                    Timber.e(error, "[VideoPreviewLoader] onMessagesLoaded() | document serialization error | entry.key: ${entry.key}")
                }

                null
            }?.let {
                acc += it
            }

            acc
        }.apply {
            // The timestamp advances only for a non-empty list, but the stored list is overwritten
            // even when empty.
            if(isNotEmpty()) {
                preferenceHelper.videoPreviewsLastUpdateTime = now()
            }

            preferenceHelper.setVideoPreviewDocuments(this)
        }

        resetMessagesLoadingState()
    }

    // The count is checked before it is incremented. Starting from 0, failures at counts 0 to 3
    // retry, so there are four retries, and the fifth failure gives up and resets the count.
    private fun onMessagesLoadingFailed() {
        if(messagesLoadingRetriesCount > 3) {
            isLogsEnabled.takeIf { it }?.let {
                Timber.d("[VideoPreviewLoader] didReceivedNotification() | NotificationCenter.loadingMessagesFailed | retries max count reached")
            }

            resetMessagesLoadingState()
        } else {
            messagesLoadingRetriesCount++

            isLogsEnabled.takeIf { it }?.let {
                Timber.d("[VideoPreviewLoader] didReceivedNotification() | NotificationCenter.loadingMessagesFailed | retries count: $messagesLoadingRetriesCount")
            }

            // Passing false clears isLoadingMessages, so the loadMessages call below is not
            // skipped, and keeps the retry count.
            resetMessagesLoadingState(false)
            loadMessages()
        }
    }

    // Removes the name from memory only. The preference list is left untouched.
    @JvmStatic
    fun removeRuntimeDocument(fileName: String) {
        if(documents.containsKey(fileName)) {
            documents = documents - fileName
            documentNames = documentNames - fileName

            isLogsEnabled.takeIf { it }?.let {
                Timber.d("[VideoPreviewLoader] removeRuntimeDocument() | fileName: $fileName")
            }
        }
    }

    // Order matters: the cache is restored before the network check, so offline callers still get
    // cached documents. A load already in flight stops further work.
    @JvmStatic
    fun start() {
        isLogsEnabled.takeIf { it }?.let {
            Timber.d("[VideoPreviewLoader] start()")
        }

        checkCachedDocuments()

        if(connectionState == ConnectionsManager.ConnectionStateWaitingForNetwork) {
            isLogsEnabled.takeIf { it }?.let {
                Timber.d("[VideoPreviewLoader] waiting for network")
            }

            notificationCenter.addObserver(
                this
                , NotificationCenter.didUpdateConnectionState
            )
            // Exactly one flag is set, depending on whether the chat id is already known.
            shouldReloadChat = chatId == -1L
            shouldReloadMessages = chatId != -1L

            return@start
        }

        if (isLoadingMessages) {
            isLogsEnabled.takeIf { it }?.let {
                Timber.d("[VideoPreviewLoader] messages loading is already in progress")
            }

            return@start
        }

        if(chatId == -1L) {
            if(!isLoadingChat) {
                shouldReloadChat = false
                shouldReloadMessages = false
                isLoadingChat = true
                // Any earlier lookup subscription is disposed before being replaced.
                chatLoadingDisposable.dispose()
                chatLoadingDisposable = telegramApi
                    .getChatInfoByUsername(appConfigPreferenceHelper.videoPreviewsChannelUsername.ifEmpty { "Videos_for_Android" })
                    .retry(3)
                    .observeOn(schedulersProvider.ui())
                    .subscribe({chat ->
                        isLogsEnabled.takeIf { it }?.let {
                            Timber.d("[VideoPreviewLoader] chat obtained")
                        }

                        isLoadingChat = false
                        // The retry counter starts fresh before the first load for the resolved
                        // chat.
                        messagesLoadingRetriesCount = 0
                        chatId = chat.id

                        loadMessages()
                    }, { error ->
                        timberErr(error)

                        // Only the flag is cleared, so nothing retries until start is called
                        // again.
                        isLoadingChat = false
                    })
            } else {
                isLogsEnabled.takeIf { it }?.let {
                    Timber.d("[VideoPreviewLoader] chat loading is already in progress")
                }
            }
        } else {
            shouldReloadChat = false
            shouldReloadMessages = false

            loadMessages()
        }
    }

    // Returns null when the name was never loaded or was removed through removeRuntimeDocument.
    @JvmStatic
    fun getDocument(fileName: String) = documents[fileName]?.takeIf {
        documentNames.contains(fileName)
    }

    // Stops loading and clears pending reloads, but keeps documents and isCacheChecked, so
    // getDocument still answers afterwards.
    @JvmStatic
    fun onDestroy() {
        chatLoadingDisposable.dispose()

        isLoadingChat = false
            
        resetMessagesLoadingState()
        
        shouldReloadChat = false
        shouldReloadMessages = false
    }

    // Load results are handled only while a request is in flight and their guid equals classGuid.
    // The messagesDidLoad guid is read from args[10] and the failure guid from args[0].
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        when(id) {
            NotificationCenter.messagesDidLoad -> {
                val guid = args[10] as? Int

                if(isLoadingMessages && guid?.equals(classGuid) == true) {
                    onMessagesLoaded((args[2] as? List<*>).orEmpty().filterIsInstance<MessageObject>())
                }
            }
            NotificationCenter.loadingMessagesFailed -> {
                val guid = args[0] as Int

                if(isLoadingMessages && guid == classGuid) {
                    onMessagesLoadingFailed()
                }
            }
            NotificationCenter.didUpdateConnectionState -> {
                onConnectionStateChanged()
            }
        }
    }
    
    // Removes every observer in notificationIds, including a connection observer registered while
    // waiting for network.
    private fun resetMessagesLoadingState(resetRetriesCount: Boolean = true) {
        isLoadingMessages = false
        
        if(resetRetriesCount) {
            messagesLoadingRetriesCount = 0
        }
        
        notificationCenter.removeObservers(
            this
            , notificationIds
        )
    }
}
