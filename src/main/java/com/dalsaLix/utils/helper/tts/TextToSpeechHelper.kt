/*
 * Turns message text into speech audio through a provider chosen from the stored preference and
 * the premium status, and plays cached audio files with one shared MediaPlayer. While speech
 * plays, any message audio that was playing is paused, and it is resumed when the speech ends.
 * onCreate syncs the enabled flag from remote config into preferences. Voice and vibe samples are
 * fetched from the OpenAI provider, tracked in analytics, then played through the same player
 * path. Every Rx subscription is added to one CompositeDisposable, and onDestroy clears it and
 * releases the player.
 */
package com.dalsaLix.utils.helper.tts

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.fork.utils.Callbacks.Callback2
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.interactor.tts.TextToSpeechInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.tts.TTSVibe
import com.dalsaLix.storage.domain.model.tts.TTSVoice
import com.dalsaLix.storage.domain.model.tts.TTSFileResult
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource
import com.dalsaLix.storage.domain.storage.TextToSpeechPreferenceHelper
import com.dalsaLix.storage.domain.storage.cache.TextToSpeechCache
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.tts.DefaultTextToSpeechProvider
import com.dalsaLix.ui.tts.GenericTTSException
import com.dalsaLix.ui.tts.OpenAITextToSpeechProvider
import com.dalsaLix.ui.tts.TextToSpeechProvider
import com.dalsaLix.utils.helper.ForkPremiumHelper
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.MediaController
import org.telegram.messenger.MessageObject

object TextToSpeechHelper : KoinComponent {

    private val remoteConfigInteractor by inject<RemoteConfigInteractor>()
    private val ttsPreferenceHelper by inject<TextToSpeechPreferenceHelper>()
    private val ttsInteractor by inject<TextToSpeechInteractor>()
    private val schedulersProvider by inject<SchedulersProvider>()

    @JvmStatic
    val textToSpeechLogger = TaggedTimber("TextToSpeech")

    /**
     * Every subscription here is added through autoDispose, so onDestroy's clear() disposes
     * pending requests and their callbacks no longer fire. clear() keeps the container usable,
     * which matters because this singleton may subscribe again later.
     */
    val subscriptions = CompositeDisposable()

    private val defaultTextToSpeechProvider by inject<DefaultTextToSpeechProvider>()
    private val openAITextToSpeechProvider by inject<OpenAITextToSpeechProvider>()
    private val ttsCache by inject<TextToSpeechCache>()

    /**
     * Read from preferences once, when the object is first touched. The private setter writes
     * through to preferences, so only code in this object, in practice onCreate, can change it,
     * and the change survives restarts.
     */
    @JvmStatic
    var isFeatureEnabled: Boolean = ttsPreferenceHelper.isFeatureEnabled
        private set(value) {
            ttsPreferenceHelper.isFeatureEnabled = value
            field = value
        }

    @JvmStatic
    fun listenMessage(text: String, callback: Callback2<Result<TTSFileResult>, TextToSpeechProviderSource>) {
        // Resolved on every call, so a change in premium status applies at once; resolving can
        // also reset the stored provider (see provideCurrentProviderSource).
        val providerSource = provideCurrentProviderSource()
        if (StorageGateway.isLogsEnabled) {
            textToSpeechLogger.timber.d("${textToSpeechLogger.tagPrefix} listenMessage() | providerSource: ${providerSource}")
        }

        val provider: TextToSpeechProvider = when (providerSource) {
            TextToSpeechProviderSource.BUILT_IN -> defaultTextToSpeechProvider
            TextToSpeechProviderSource.OPEN_AI -> openAITextToSpeechProvider
            else -> {
                callback.invoke(Result.error(ErrorModel(GenericTTSException("does not support yet"))), providerSource)
                return
            }
        }

        // Results arrive on the UI scheduler. Stream errors are wrapped into Result.error, so the
        // callback always gets a Result, tagged with the source that was used.
        provider.getSpeechFromText(text).observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                callback.invoke(result, providerSource)
            }, {
                timberErr(it)
                if (StorageGateway.isLogsEnabled) {
                    textToSpeechLogger.timber.e("${textToSpeechLogger.tagPrefix} listenMessage() failed | providerSource: ${providerSource}, error:$it")
                }
                callback.invoke(Result.error(ErrorModel(it)), providerSource)
            }).autoDispose(subscriptions)
    }

    /**
     * Only one speech player exists at a time, so starting a new file cuts off whatever speech was
     * playing.
     */
    fun playMediaFromCache(context: Context, file: File, onCompletedCallback: Callback) {
        val audioUrl = Uri.fromFile(file)

        // Only a player that is still playing is stopped here; any previous player is released,
        // and the reference is replaced further down.
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer!!.stop()
        }
        mediaPlayer?.release()
        mediaPlayer = null

        val fork = MediaController.getInstance()

        // The message playing before speech starts is captured here, so the completion listener
        // can tell later whether it is still the same message.
        val oldPlayingObject = fork.playingMessageObject
        // Captured once; the listener reads this snapshot, not the live state at completion time.
        val isPlayingNow = oldPlayingObject != null && fork.isPlayingMessage(oldPlayingObject)
        if (isPlayingNow) {
            fork.pauseMessage(oldPlayingObject)
        }

        val player = MediaPlayer()
        player.apply {
            setDataSource(context, audioUrl)
            // onCompletedCallback runs on every completion, whether or not a message is resumed.
            setOnCompletionListener {
                // resume the message that was paused for the speech playback
                val playingObject = fork.playingMessageObject
                // Only the message paused above is resumed when the speech ends.
                if (isPlayingNow && playingObject != null && playingObject == oldPlayingObject && fork.isMessagePaused) {
                    // The resume happens only if the same message is still current and still
                    // paused. If the user switched messages or resumed by hand meanwhile, nothing
                    // is touched.
                    fork.playMessage(playingObject, false, true)
                }
                onCompletedCallback.invoke()
            }
            // prepareAsync returns at once, and playback starts only in the prepared listener.
            setOnPreparedListener(MediaPlayer::start)
            prepareAsync()
        }
        // The reference is stored before preparation finishes, so a following call or onDestroy
        // can reach a player that is still preparing.
        mediaPlayer = player
    }

    /**
     * Hides the option for sponsored, emoji, dice, round video, music and voice messages, and for
     * messages whose voice transcription is open or non-empty; all other messages qualify.
     */
    @JvmStatic
    fun canShowTTSContextMenuOption(messageObject: MessageObject): Boolean {
        return !(
                messageObject.isSponsored
                        || messageObject.isAnimatedEmoji
                        || messageObject.isDice
                        || messageObject.isRoundVideo
                        || messageObject.isMusic
                        || messageObject.isVoice
                        || messageObject.isVoiceOnce
                        || messageObject.isVoiceTranscriptionOpen
                        || !messageObject.voiceTranscription.isNullOrEmpty()
                )
    }

    @JvmStatic
    fun onCreate() {
        // A Success value that differs from the current flag is written through the setter and so
        // into preferences. Error results and stream errors are only logged, so the stored value
        // stays as it was.
        remoteConfigInteractor.getBoolean("android_text_to_speech_enabled")
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success -> {
                            if (StorageGateway.isLogsEnabled) {
                                textToSpeechLogger.timber.d("${textToSpeechLogger.tagPrefix} remote config obtained, enabled: ${result.data}")
                            }
                            // The comparison avoids rewriting the preference when the remote value
                            // matches.
                            if (isFeatureEnabled != result.data) {
                                if (StorageGateway.isLogsEnabled) {
                                    textToSpeechLogger.timber.d("${textToSpeechLogger.tagPrefix} enabled status changed")
                                }
                                isFeatureEnabled = result.data
                            }
                        }
                        is Result.Error -> {
                            if (StorageGateway.isLogsEnabled) {
                                textToSpeechLogger.timber.e("${textToSpeechLogger.tagPrefix} remote config error: ${result.error.errorMessage}")
                            }
                        }
                        else -> {}
                    }
                }, {
                    timberErr(it)
                    if (StorageGateway.isLogsEnabled) {
                        textToSpeechLogger.timber.e("${textToSpeechLogger.tagPrefix} remote config error")
                    }
                    textToSpeechLogger.e(it)
                }).autoDispose(subscriptions)
    }

    @JvmStatic
    fun onDestroy() {
        // The player is stopped before it is released, and the reference is nulled so the next
        // playMediaFromCache starts fresh.
        mediaPlayer?.apply {
            stop()
            release()
        }
        mediaPlayer = null

        // Pending provider and sample requests are dropped, so their callbacks will not run after
        // this.
        subscriptions.clear()
    }

    /**
     * Shared by playMediaFromCache and onDestroy; holds the single current speech player, or null.
     */
    private var mediaPlayer: MediaPlayer? = null

    // Non-premium users are always switched back to the built-in provider
    @JvmStatic
    fun provideCurrentProviderSource(): TextToSpeechProviderSource {
        // NONE means no stored choice. A premium user then gets OPEN_AI and a non-premium user
        // gets BUILT_IN. Example: a non-premium user with OPEN_AI stored gets BUILT_IN, and the
        // preference becomes NONE.
        val currentProvider = ttsPreferenceHelper.provider
        val isPremium = ForkPremiumHelper.isPremium()
        return if (currentProvider == TextToSpeechProviderSource.NONE) {
            if (isPremium) {
                TextToSpeechProviderSource.OPEN_AI
            } else {
                TextToSpeechProviderSource.BUILT_IN
            }
        } else {
            if (isPremium) {
                currentProvider
            } else {
                // Reading the source has a side effect: a lapsed premium user's stored choice is
                // erased. If premium returns, the default OPEN_AI applies rather than the old
                // choice.
                ttsPreferenceHelper.provider = TextToSpeechProviderSource.NONE
                TextToSpeechProviderSource.BUILT_IN
            }
        }
    }

    /**
     * Always uses the OpenAI provider, whatever the current source. On success the caller first
     * gets the file result, then the event is tracked, then playback starts. Error results and
     * stream errors both reach onError. onCompletedCallback fires only when playback finishes.
     */
    fun playVibeExample(
        vibe: TTSVibe,
        onFileLoadedCallback: Callback1<Result<File>>,
        onError: Callback1<ErrorModel>,
        onCompletedCallback: Callback,
    ) {
        openAITextToSpeechProvider.getVibeExample(vibe).observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                when (result) {
                    is Result.Success -> {
                        onFileLoadedCallback.invoke(result)
                        AnalyticsManager.trackEvent(
                            AnalyticsEvent.TTSSampleAudioPlayed(
                                AnalyticsEvent.TTSSampleAudioPlayed.Source.VIBE,
                                vibe.type
                            )
                        )
                        playMediaFromCache(ApplicationLoader.applicationContext, result.data, onCompletedCallback)
                    }

                    is Result.Error -> {
                        onError.invoke(result.error)
                    }
                    else -> {}
                }
            },
                {
                    timberErr(it)
                    onError.invoke(ErrorModel(it))
                }).autoDispose(subscriptions)
    }

    /**
     * Same flow as playVibeExample, except that the analytics event is tagged with the VOICE
     * source and the voice's type.
     */
    fun playVoiceExample(
        voice: TTSVoice,
        onFileLoadedCallback: Callback1<Result<File>>,
        onError: Callback1<ErrorModel>,
        onCompletedCallback: Callback,
    ) {
        openAITextToSpeechProvider.getVoiceExample(voice).observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                when (result) {
                    is Result.Success -> {
                        onFileLoadedCallback.invoke(result)
                        AnalyticsManager.trackEvent(
                            AnalyticsEvent.TTSSampleAudioPlayed(
                                AnalyticsEvent.TTSSampleAudioPlayed.Source.VOICE,
                                voice.type
                            )
                        )
                        playMediaFromCache(ApplicationLoader.applicationContext, result.data, onCompletedCallback)
                    }

                    is Result.Error -> {
                        onError.invoke(result.error)
                    }
                    else -> {}
                }
            },
                {
                    timberErr(it)
                    onError.invoke(ErrorModel(it))
                }).autoDispose(subscriptions)
    }

    @JvmStatic
    fun clearOpenAICache() {
        // Only entries under the "OPEN_AI" key are cleared; built-in audio and the stored voice
        // and vibe lists stay.
        ttsCache.clear("OPEN_AI")
    }

    @JvmStatic
    fun clearCacheFully() {
        clearOpenAICache()
        ttsCache.clear("BUILT_IN")
        // Besides emptying both audio caches, this empties the stored voice and vibe lists and
        // sets both update timestamps to 0L.
        with(ttsPreferenceHelper) {
            voices = emptyList()
            lastVoicesUpdateTime = 0L
            vibes = emptyList()
            lastVibesUpdateTime = 0L
        }
    }
}
