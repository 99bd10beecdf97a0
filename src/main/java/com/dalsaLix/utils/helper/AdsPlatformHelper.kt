/*
 * Connects the app to an advertising mini app that is reached through a bot. It opens the mini app
 * from a stored link, and it promotes a channel post, a channel story or the user's own story.
 * Each promote entry point resolves a LaunchActivity and runs its work inside the callback given
 * to AuthGateHelper. When media is found, that work downloads it on the io scheduler and handles
 * the result on the ui scheduler before calling promote. promote sends the request, opens the
 * returned mini app URL and then uploads the file to the returned upload URL. Every subscription
 * is handed to one shared CompositeDisposable, and onDestroy clears it.
 */
package com.dalsaLix.utils.helper

import android.net.Uri
import com.dalsaLix.fork.extensions.getStaticCurrentAccount
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.interactor.advertisement.AdvertisementInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.PromoteChatInfo
import com.dalsaLix.storage.domain.model.advertisement.PromoteChatType
import com.dalsaLix.storage.domain.model.advertisement.PromoteMediaInfo
import com.dalsaLix.storage.domain.model.advertisement.PromoteMessageType
import com.dalsaLix.storage.domain.storage.AdsPlatformPreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.extentions.common.showForkErrorBulletin
import com.dalsaLix.utils.extentions.rx.withDeferredLoadingDialog
import io.reactivex.disposables.CompositeDisposable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ChatObject
import org.telegram.messenger.MessageObject
import org.telegram.messenger.UserConfig
import org.telegram.messenger.browser.Browser
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.tl.TL_stories
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.LaunchActivity

/**
 * Main helper for AdsPlatform integration in iMe.
 *
 * Usage:
 * - open(fragment) - Open AdsPlatform app link from prefs
 * - open(fragment, startApp) - Open AdsPlatform with custom startapp param
 * - open(launchActivity) - Open AdsPlatform app link from prefs (Activity variant)
 * - promoteMessage(fragment, chat, message, startApp) - Promote channel post
 * - promoteStory(fragment, chat, story, startApp) - Promote channel story
 * - promoteStory(fragment, story, startApp) - Promote own story
 */
object AdsPlatformHelper : KoinComponent {

    /**
     * These fields use Koin's lazy inject, so each one is resolved on first access. The object can
     * load before Koin starts, but the first call that touches a field needs Koin to be running.
     */
    private val adsPlatformPreferenceHelper: AdsPlatformPreferenceHelper by inject()
    private val advertisementInteractor: AdvertisementInteractor by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val resourceManager: ResourceManager by inject()

    /**
     * Every log call in this object is wrapped in a StorageGateway.isLogsEnabled check and
     * prefixes its message with this tag.
     */
    private val taggedTimber = TaggedTimber("AdsPlatform")
    /**
     * Downloads, promote requests and uploads all land here. onDestroy uses clear rather than
     * dispose, so this process-wide singleton can still accept subscriptions afterwards.
     */
    private val subscriptions = CompositeDisposable()

    // ==================== Entry Point Checks ====================

    @JvmStatic
    fun isEntryAvailable(): Boolean {
        // The entry is available only when the feature flag is on and both the bot username and
        // the app link are non-blank. orEmpty makes a null value count as blank. Every open
        // overload checks this, but the promote methods do not.
        return adsPlatformPreferenceHelper.isFeatureEnabled &&
            adsPlatformPreferenceHelper.botUsername.orEmpty().isNotBlank() &&
            adsPlatformPreferenceHelper.appLink.orEmpty().isNotBlank()
    }

    // ==================== Banner Open ====================

    @JvmStatic
    fun open(fragment: BaseFragment) {
        // The activity overload checks the same condition again, so this path evaluates it twice.
        if (!isEntryAvailable()) return
        // Returns silently if neither the fragment's activity nor the static instance is a
        // LaunchActivity.
        val activity = getLaunchActivity(fragment) ?: return
        open(activity)
    }

    @JvmStatic
    fun open(activity: LaunchActivity) {
        if (!isEntryAvailable()) return
        // The stored link is passed unchanged into launchMiniApp's startApp parameter.
        launchMiniApp(activity, adsPlatformPreferenceHelper.appLink.orEmpty())
    }

    @JvmStatic
    fun open(fragment: BaseFragment, startApp: String) {
        if (!isEntryAvailable()) return
        val activity = getLaunchActivity(fragment) ?: return
        // The caller's startApp is merged into the stored link's query by buildAppLink.
        launchMiniApp(activity, buildAppLink(startApp))
    }

    // ==================== Promote Post ====================

    /**
     * Promote an existing channel message (POST) as an ad via AdsPlatform.
     * For messages with media, orchestrates:
     *   download media -> API call -> miniapp redirect -> S3 upload
     * If no media is found or the download fails, promotes without media.
     */
    @JvmStatic
    fun promoteMessage(fragment: BaseFragment, chat: TLRPC.Chat, messageObject: MessageObject, startApp: String?) {
        // Returns without any feedback when no LaunchActivity can be found.
        val activity = getLaunchActivity(fragment) ?: return
        AuthGateHelper.safeRunWithActivationCheck(activity) {
            val chatInfo = buildChatInfo(chat)
            // A null result means there is nothing to download or upload, so the else branch
            // promotes right away without media.
            val mediaInfo = PromoteMediaExtractor.extractFromMessage(messageObject)
            if (mediaInfo != null) {
                // Downloads on the io scheduler and observes on ui, because promote shows a dialog
                // and opens a URL.
                val s = PromoteMediaDownloader.ensureMessageMediaDownloaded(messageObject)
                    .subscribeOn(schedulersProvider.io())
                    .observeOn(schedulersProvider.ui())
                val d = s
                    .subscribe(
                        { filePath -> promote(fragment, chatInfo, messageObject.id, PromoteMessageType.POST, startApp, mediaInfo, filePath) },
                        { error ->
                            if (StorageGateway.isLogsEnabled) {
                                taggedTimber.timber.e(error, "${taggedTimber.tagPrefix} Media download failed, promoting without media")
                            }
                            // On a download failure the post is still promoted, with null media
                            // info and null path, so no upload follows.
                            promote(fragment, chatInfo, messageObject.id, PromoteMessageType.POST, startApp, null, null)
                        },
                    )
                // Pending downloads are disposed when onDestroy clears the shared container.
                d.autoDispose(subscriptions)
            } else {
                promote(fragment, chatInfo, messageObject.id, PromoteMessageType.POST, startApp, null, null)
            }
        }
    }

    // ==================== Promote Story ====================

    /**
     * Promote an existing channel story as an ad via AdsPlatform.
     * Follows the same orchestration flow as promoteMessage.
     */
    @JvmStatic
    fun promoteStory(fragment: BaseFragment, chat: TLRPC.Chat, storyItem: TL_stories.StoryItem, startApp: String?) {
        val activity = getLaunchActivity(fragment) ?: return
        AuthGateHelper.safeRunWithActivationCheck(activity) {
            // Passes CHANNEL explicitly, which is the same value as buildChatInfo's default.
            val chatInfo = buildChatInfo(chat, PromoteChatType.CHANNEL)
            val mediaInfo = PromoteMediaExtractor.extractFromStory(storyItem)
            if (mediaInfo != null) {
                val s = PromoteMediaDownloader.ensureStoryMediaDownloaded(storyItem)
                    .subscribeOn(schedulersProvider.io())
                    .observeOn(schedulersProvider.ui())
                val d = s
                    .subscribe(
                        { filePath -> promote(fragment, chatInfo, storyItem.id, PromoteMessageType.STORY, startApp, mediaInfo, filePath) },
                        { error ->
                            if (StorageGateway.isLogsEnabled) {
                                taggedTimber.timber.e(error, "${taggedTimber.tagPrefix} Story media download failed, promoting without media")
                            }
                            promote(fragment, chatInfo, storyItem.id, PromoteMessageType.STORY, startApp, null, null)
                        },
                    )
                d.autoDispose(subscriptions)
            } else {
                promote(fragment, chatInfo, storyItem.id, PromoteMessageType.STORY, startApp, null, null)
            }
        }
    }

    /**
     * Promote own story via AdsPlatform (no chat context).
     * The current user is sent as a private chat.
     */
    @JvmStatic
    fun promoteStory(fragment: BaseFragment, storyItem: TL_stories.StoryItem, startApp: String?) {
        val activity = getLaunchActivity(fragment) ?: return
        AuthGateHelper.safeRunWithActivationCheck(activity) {
            // The user's own story has no chat. The current account's client user id stands in as
            // the chat id, the type is PRIVATE, and there is no title or avatar.
            val chatInfo = PromoteChatInfo(
                chatId = UserConfig.getInstance(getStaticCurrentAccount()).getClientUserId(),
                chatType = PromoteChatType.PRIVATE,
                chatTitle = null,
                chatAvatarUrl = null,
            )
            val mediaInfo = PromoteMediaExtractor.extractFromStory(storyItem)
            if (mediaInfo != null) {
                val s = PromoteMediaDownloader.ensureStoryMediaDownloaded(storyItem)
                    .subscribeOn(schedulersProvider.io())
                    .observeOn(schedulersProvider.ui())
                val d = s
                    .subscribe(
                        { filePath -> promote(fragment, chatInfo, storyItem.id, PromoteMessageType.STORY, startApp, mediaInfo, filePath) },
                        { error ->
                            if (StorageGateway.isLogsEnabled) {
                                taggedTimber.timber.e(error, "${taggedTimber.tagPrefix} Personal story media download failed, promoting without media")
                            }
                            promote(fragment, chatInfo, storyItem.id, PromoteMessageType.STORY, startApp, null, null)
                        },
                    )
                d.autoDispose(subscriptions)
            } else {
                promote(fragment, chatInfo, storyItem.id, PromoteMessageType.STORY, startApp, null, null)
            }
        }
    }

    // ==================== Unified Promote ====================

    private fun promote(
        fragment: BaseFragment,
        chatInfo: PromoteChatInfo,
        messageId: Int,
        messageType: PromoteMessageType,
        startApp: String?,
        mediaInfo: PromoteMediaInfo?,
        mediaFilePath: String?,
    ) {
        // The activity is resolved again because this may run after an asynchronous download.
        val activity = getLaunchActivity(fragment) ?: return

        // Fix fileSize if it differs from the actual size of the downloaded file
        val correctedMediaInfo = if (mediaInfo != null && mediaFilePath != null) {
            // File.length returns 0 for a missing file, and that case keeps the reported size. For
            // example, a reported size of 1000 with a file of 1048 bytes is sent as 1048.
            val actualSize = java.io.File(mediaFilePath).length()
            if (actualSize > 0 && actualSize != mediaInfo.size) {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} Media size corrected: ${mediaInfo.size} -> $actualSize")
                }
                mediaInfo.copy(size = actualSize)
            } else {
                mediaInfo
            }
        } else {
            mediaInfo
        }

        // Results are observed on ui, and withDeferredLoadingDialog ties a loading dialog to the
        // activity while the request runs.
        advertisementInteractor.promote(chatInfo, messageId, messageType, startApp, correctedMediaInfo)
            .observeOn(schedulersProvider.ui())
            .withDeferredLoadingDialog(activity)
            .subscribe({ result ->
                when (result) {
                    is Result.Success -> {
                        // The mini app opens before the upload starts, so the user is not kept
                        // waiting on the file transfer.
                        Browser.openUrl(activity, result.data.miniappUrl)

                        // Redirect first, then upload the media
                        val uploadUrl = result.data.uploadUrl
                        // An upload needs all three values. mediaInfo and the path are both null
                        // after a failed download or when no media was found. The mime comes from
                        // the uncorrected mediaInfo, which the size correction leaves unchanged.
                        if (uploadUrl != null && mediaFilePath != null && mediaInfo != null) {
                            uploadMediaToS3(uploadUrl, mediaFilePath, mediaInfo.mime)
                        }
                    }
                    is Result.Error -> {
                        if (StorageGateway.isLogsEnabled) {
                            taggedTimber.timber.e("${taggedTimber.tagPrefix} promote error: ${result.error.errorMessage}")
                        }
                        // The interactor's error is turned into display text through
                        // resourceManager and shown on the fragment.
                        fragment.showForkErrorBulletin(result.error.getMessage(resourceManager))
                    }
                    else -> {}
                }
            }, { error ->
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.e(error, "${taggedTimber.tagPrefix} promote exception")
                }
                // An exception without a message shows a bulletin with empty text.
                fragment.showForkErrorBulletin(error.message ?: "")
            }).autoDispose(subscriptions)
    }

    // ==================== S3 Upload ====================

    /**
     * Upload media file to the S3 upload URL returned by promote().
     */
    private fun uploadMediaToS3(uploadUrl: String, filePath: String, mime: String) {
        // The path and mime are logged for diagnosis; nothing is shown to the user at any stage of
        // the upload.
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} S3 upload started: mime=$mime, path=$filePath")
        }
        // No scheduler is set here, and both outcomes are only logged, so a failed upload is
        // invisible to the user.
        advertisementInteractor.uploadMediaToS3(uploadUrl, filePath, mime)
            .subscribe(
                {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} S3 upload success: mime=$mime")
                    }
                },
                { error ->
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.e(error, "${taggedTimber.tagPrefix} S3 upload failed: mime=$mime")
                    }
                },
            )
            .autoDispose(subscriptions)
    }

    // ==================== Helpers ====================

    private fun buildChatInfo(
        chat: TLRPC.Chat,
        chatType: PromoteChatType = PromoteChatType.CHANNEL,
    ): PromoteChatInfo = PromoteChatInfo(
        chatId = chat.id,
        chatType = chatType,
        chatTitle = chat.title,
        chatAvatarUrl = ChatObject.getPublicUsername(chat),
    )

    private fun buildAppLink(startApp: String): String {
        val appLink = adsPlatformPreferenceHelper.appLink.orEmpty()
        val uri = Uri.parse(appLink)
        // Opaque URIs have no query parameters, so startApp can't be added
        if (uri.isOpaque) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.e("${taggedTimber.tagPrefix} Opaque ads platform app link, startApp is dropped: $appLink")
            }
            // Returns the link unchanged, so the caller's startApp is lost.
            return appLink
        }
        // The query is cleared and rebuilt so that an existing startapp entry is replaced rather
        // than duplicated.
        val builder = uri.buildUpon().clearQuery()
        // Preserve existing query params except startapp (which we always override)
        uri.queryParameterNames
            .filter { it != "startapp" }
            .forEach { param -> builder.appendQueryParameter(param, uri.getQueryParameter(param)) }
        return builder.appendQueryParameter("startapp", startApp).build().toString()
    }

    private fun getLaunchActivity(fragment: BaseFragment): LaunchActivity? {
        // The safe cast yields null when the parent activity is missing or of another type.
        val activity = fragment.parentActivity as? LaunchActivity
        // In that case it falls back to the static LaunchActivity.instance, which may also be null
        // and stop the caller.
        return activity ?: LaunchActivity.instance
    }

    private fun launchMiniApp(activity: LaunchActivity, startApp: String) {
        // The value named startApp here receives a whole link from both callers, not just a start
        // parameter. The bot id and username come from preferences.
        MiniAppsHelper.loadAndStartMiniAppCached(
            activity,
            adsPlatformPreferenceHelper.botId,
            adsPlatformPreferenceHelper.botUsername.orEmpty(),
            startApp,
        )
    }

    // ==================== Cleanup ====================

    @JvmStatic
    fun onDestroy() {
        // Clearing disposes every in-flight download, promote request and upload, including an
        // upload that began after the mini app opened.
        subscriptions.clear()
    }
}
