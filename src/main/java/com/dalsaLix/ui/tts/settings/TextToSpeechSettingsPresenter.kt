/*
 * Drives the text-to-speech settings screen by turning the cached voice and vibe into row labels
 * and mapping taps on the voice, vibe and provider rows to view commands. Each onResume starts two
 * Rx fetches whose results arrive on the UI scheduler, are stored in currentVoice and currentVibe,
 * and call updateList only when the stored value changes. A provider choice is written straight to
 * TextToSpeechPreferenceHelper. The name getters read the active provider through
 * TextToSpeechHelper on every call. The analytics event fires on the first view attach.
 */
package com.dalsaLix.ui.tts.settings

import android.annotation.SuppressLint
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.model.tts.TextToSpeechStyle
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.interactor.tts.TextToSpeechInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.tts.TTSVibe
import com.dalsaLix.storage.domain.model.tts.TTSVoice
import com.dalsaLix.storage.domain.model.tts.TextToSpeechProviderSource
import com.dalsaLix.storage.domain.storage.TextToSpeechPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.tts.TextToSpeechHelper
import moxy.InjectViewState
import org.telegram.messenger.R

@InjectViewState
class TextToSpeechSettingsPresenter(
    private val resourceManager: ResourceManager,
    private val schedulersProvider: SchedulersProvider,
    private val source: AnalyticsEvent.TTSSettingsOpened.Source,
    private val textToSpeechInteractor: TextToSpeechInteractor,
    private val textToSpeechPreferenceHelper: TextToSpeechPreferenceHelper,
) : BasePresenter<TextToSpeechSettingsView>() {

    /**
     * Holds the voice from the latest Success result and stays null until the first one arrives,
     * which currentVoiceName shows as the loading label.
     */
    var currentVoice: TTSVoice? = null
    var currentVibe: TTSVibe? = null

    /**
     * The built-in provider always shows the none label, whatever is cached; for any other
     * provider a null voice shows the loading label, for example right after the first onResume
     * and before its fetch returns.
     */
    val currentVoiceName: String get() {
        if (TextToSpeechHelper.provideCurrentProviderSource() == TextToSpeechProviderSource.BUILT_IN) {
            return forkString(R.string.common_none)
        }
        return currentVoice?.name ?: forkString(R.string.text_to_voice_settings_loading)
    }

    val currentVibeName: String get() {
        if (TextToSpeechHelper.provideCurrentProviderSource() == TextToSpeechProviderSource.BUILT_IN) {
            return forkString(R.string.common_none)
        }
        return currentVibe?.name ?: forkString(R.string.text_to_voice_settings_loading)
    }

    fun onVoiceClick() {
        viewState.openTextToSpeechStyleSettings(TextToSpeechStyle.VOICE)
    }

    fun onVibeClick() {
        viewState.openTextToSpeechStyleSettings(TextToSpeechStyle.VIBE)
    }

    /**
     * The chosen provider is not stored here, and the premium prompt for text-to-voice is the same
     * whichever provider was picked.
     */
    fun onForbiddenProviderSelected(newProvider: TextToSpeechProviderSource) {
        viewState.showForkPremiumRequired(ForkPremiumFeatureData.TEXT_TO_VOICE)
    }

    /**
     * Writes the preference before asking the view to redraw, so the refreshed rows see the newly
     * stored provider.
     */
    fun onProviderSelected(newProvider: TextToSpeechProviderSource) {
        textToSpeechPreferenceHelper.provider = newProvider
        viewState.updateList()
    }

    /**
     * NONE is never offered as a choice; the current source and the premium status are passed to
     * the picker unchanged.
     */
    fun onProviderClick() {
        viewState.showProviderPicker(
            items = TextToSpeechProviderSource.entries.filter { it != TextToSpeechProviderSource.NONE },
            selectedItem = TextToSpeechHelper.provideCurrentProviderSource(),
            isPremium = ForkPremiumHelper.isPremium(),
        )
    }

    /**
     * updateList draws the cached names at once; each fetch started here calls it again later only
     * if its value changed.
     */
    fun onResume() {
        fetchData()

        viewState.updateList()
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()

        AnalyticsManager.trackEvent(
            event = AnalyticsEvent.TTSSettingsOpened(
                source = source,
            ),
        )
    }

    private fun fetchData() {
        fetchVoice()
        fetchVibe()
    }

    @SuppressLint("CheckResult")
    private fun fetchVoice() {
        // The unforced lookup is subscribed only after the forced one completes;
        // distinctUntilChanged compares just data, so voice A followed by A gives one emission,
        // while A followed by B gives two.
        val disposable = textToSpeechInteractor.getCurrentVoice(forceCheckSubscription = true)
            .concatWith(textToSpeechInteractor.getCurrentVoice(forceCheckSubscription = false))
            .distinctUntilChanged { result1, result2 ->
                result1.data == result2.data
            }
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success -> {
                            // Compared before overwriting so the list redraws only when the voice
                            // really changed.
                            val needUpdate = currentVoice != result.data
                            currentVoice = result.data

                            if (needUpdate) viewState.updateList()
                        }

                        is Result.Error -> viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                        else -> Unit
                    }
                },
                { err ->
                    timberErr(err)
                }
            )

        // Each resume creates a new subscription, and this is the only place it is passed on, to
        // autoDispose together with TextToSpeechHelper.subscriptions.
        autoDispose(disposable, TextToSpeechHelper.subscriptions)
    }

    @SuppressLint("CheckResult")
    private fun fetchVibe() {
        // Follows the same forced-then-unforced, data-deduplicated pattern as fetchVoice for the
        // vibe: Error results show a bulletin, while stream failures are only logged.
        val disposable = textToSpeechInteractor.getCurrentVibe(forceCheckSubscription = true)
            .concatWith(textToSpeechInteractor.getCurrentVibe(forceCheckSubscription = false))
            .distinctUntilChanged { result1, result2 ->
                result1.data == result2.data
            }
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success -> {
                            val needUpdate = currentVibe != result.data
                            currentVibe = result.data

                            if (needUpdate) viewState.updateList()
                        }

                        is Result.Error -> viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                        else -> Unit
                    }
                },
                { err ->
                    timberErr(err)
                }
            )

        autoDispose(disposable, TextToSpeechHelper.subscriptions)
    }
}
